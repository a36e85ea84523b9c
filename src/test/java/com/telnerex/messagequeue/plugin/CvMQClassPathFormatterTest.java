/*
 * Runs the formatter's main on a temporary lib folder and checks the catalogue it writes into that
 * folder and into each subfolder. Each catalogue holds a header line and the names of the .jar
 * files directly in its own folder. Without arguments, main must print a failure line rather than
 * throw.
 */
package com.telnerex.messagequeue.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CvMQClassPathFormatterTest {
    private static final String HEADER = "### MANAGED DEPENDENCIES ###";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static Set<String> listed(File catalogue) throws Exception {
        // A set, so line order does not matter; the blank line is dropped so the check holds with
        // or without empty lines.
        Set<String> lines = new HashSet<>(Files.readAllLines(catalogue.toPath()));
        lines.remove("");
        return lines;
    }

    @Test
    public void listsTheJarsOfTheLibFolderAndOfEachSubfolder() throws Exception {
        File lib = folder.newFolder("lib");
        File optional = folder.newFolder("lib", "optional");
        // notes.txt checks that non-jar files are left out.
        for (String name : new String[] {"lib/a.jar", "lib/b.jar", "lib/notes.txt", "lib/optional/c.jar"}) {
            assertTrue(new File(folder.getRoot(), name).createNewFile());
        }
        CvMQClassPathFormatter.main(new String[] {lib.getPath(), "catalogue.txt"});
        assertEquals(new HashSet<>(Arrays.asList(HEADER, "a.jar", "b.jar")), listed(new File(lib, "catalogue.txt")));
        // c.jar sits only in the subfolder, so it must appear in that catalogue and not in lib's.
        assertEquals(new HashSet<>(Arrays.asList(HEADER, "c.jar")), listed(new File(optional, "catalogue.txt")));
    }

    @Test
    public void reportsMissingArgumentsWithoutThrowing() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // Captures console output with autoflush on; the finally restores the real stream even if
        // main throws.
        System.setOut(new PrintStream(out, true));
        try {
            CvMQClassPathFormatter.main(new String[0]);
        } finally {
            System.setOut(console);
        }
        assertTrue(out.toString(), out.toString().startsWith("Failed to generate the cleanLibrariesWhiteList file."));
    }
}
