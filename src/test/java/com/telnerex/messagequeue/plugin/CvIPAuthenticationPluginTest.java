/*
 * Tests the broker plugin end to end. Each test writes a whitelist of address patterns, starts an
 * in-memory broker carrying the plugin on a free port, and opens client connections bound to
 * chosen local addresses. An address the whitelist does not match must fail with a
 * JMSSecurityException naming it. A rewritten whitelist must then admit it on the same running
 * broker, and a disabled plugin must admit any address.
 */
package com.telnerex.messagequeue.plugin;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.TransportConnector;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/* The broker admits 127.0.0.1 (this machine) always, so the clients bind other loopback addresses */
public class CvIPAuthenticationPluginTest {
    /**
     * Sibling conf folder of the working directory; the web console filter test writes its
     * whitelist and registry file here too.
     */
    static final Path CONF = Paths.get(System.getProperty("user.dir"), "..", "conf");

    private BrokerService broker;

    /* The whitelist both classes read; the comment lines would admit every address if they were not skipped */
    static void writeWhitelist(String... admitted) throws Exception {
        Files.createDirectories(CONF);
        // Files.write ends each element with a line separator, giving two comment lines, a blank
        // line, then one pattern per line through the newlines in the joined last element.
        Files.write(CONF.resolve("whitelist.txt"), Arrays.asList("#|.*", "!|.*", "", String.join("\n", admitted)));
    }

    @Before
    public void whitelist() throws Exception {
        writeWhitelist("127\\.0\\.0\\.2");
    }

    @After
    public void stop() throws Exception {
        broker.stop();
    }

    private String start(boolean enabled) throws Exception {
        CvIPAuthenticationPlugin plugin = new CvIPAuthenticationPlugin();
        plugin.setEnabled(enabled);
        broker = new BrokerService();
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.setPlugins(new BrokerPlugin[] {plugin});
        // Port 0 lets the system pick a free port, and the chosen one is only known after start.
        TransportConnector connector = broker.addConnector("tcp://127.0.0.1:0");
        broker.start();
        return "tcp://127.0.0.1:" + connector.getConnectUri().getPort();
    }

    private static void connect(String url, String from) throws JMSException {
        // The /address:0 suffix binds the client socket to that local address with any free port,
        // so that is the address the broker sees.
        Connection connection = new ActiveMQConnectionFactory(url + "/" + from + ":0").createConnection();
        try {
            connection.start();
        } finally {
            connection.close();
        }
    }

    @Test
    public void refusesAnAddressNotInTheWhitelistUntilTheChangedFileAdmitsIt() throws Exception {
        String url = start(true);
        connect(url, "127.0.0.2");
        try {
            connect(url, "127.0.0.4");
            fail("127.0.0.4 is not in the whitelist");
        } catch (JMSSecurityException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("127.0.0.4"));
        }
        writeWhitelist("127\\.0\\.0\\.2", "127\\.0\\.0\\.4");
        // Sets the modification time a second ahead of now, so it differs from the earlier file's
        // even where the file system keeps coarse timestamps.
        Files.setLastModifiedTime(CONF.resolve("whitelist.txt"), FileTime.fromMillis(System.currentTimeMillis() + 1000));
        connect(url, "127.0.0.4");
    }

    @Test
    public void admitsEveryAddressWhenNotEnabled() throws Exception {
        connect(start(false), "127.0.0.4");
    }
}
