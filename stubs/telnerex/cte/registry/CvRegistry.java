/*
 * Stand-in for the product registry, telnerex.cte.registry.CvRegistry, which is the maker's own and not
 * published. It holds only the members this project calls. Each section of values is a Java properties file
 * beside the whitelist: <user.dir>/../conf/registry/[<instance>/]<section>.properties
 */
package telnerex.cte.registry;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public class CvRegistry {
    private final Path folder;

    private CvRegistry(Path folder) {
        this.folder = folder;
    }

    /* The registry of an instance; a null instance is the default one */
    public static CvRegistry getInstance(String instance) {
        Path folder = Paths.get(System.getProperty("user.dir"), "..", "conf", "registry");
        return new CvRegistry(instance == null ? folder : folder.resolve(instance));
    }

    /* The value of key in section, or null when the file, the key or an integer value is missing */
    public Integer getIntValue(String section, String key) {
        Properties values = new Properties();
        try (InputStream in = Files.newInputStream(folder.resolve(section + ".properties"))) {
            values.load(in);
            String value = values.getProperty(key);
            return value == null ? null : Integer.valueOf(value.trim());
        } catch (IOException | NumberFormatException e) {
            return null;
        }
    }
}
