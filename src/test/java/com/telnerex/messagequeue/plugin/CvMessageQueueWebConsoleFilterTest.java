/*
 * Puts the web console filter in an embedded Jetty server on a free loopback port, in front of a
 * servlet that always answers 200. It then sends raw HTTP requests from chosen local addresses.
 * Any status other than 200 therefore comes from the filter: 403 is expected for an address the
 * whitelist does not match. A registry file whose bDisableMessageQueueAccessControl value is 1
 * must let every address through.
 */
package com.telnerex.messagequeue.plugin;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.BeforeClass;
import org.junit.Test;

/* The filter reads its whitelist path once a JVM and its refresh time is shared by every instance: one whitelist for all the tests */
public class CvMessageQueueWebConsoleFilterTest {
    /**
     * The registry section file that holds the switch; each test deletes or writes it before
     * starting the server.
     */
    private static final Path REGISTRY = CvIPAuthenticationPluginTest.CONF.resolve("registry/MessageQueue.properties");

    @BeforeClass
    public static void whitelist() throws Exception {
        CvIPAuthenticationPluginTest.writeWhitelist("127\\.0\\.0\\.2");
    }

    /* The web console's joining: the filter on every path, in front of its pages */
    private static Server serve() throws Exception {
        Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler context = new ServletContextHandler();
        // REQUEST only, so the filter runs on client requests and not on forwards or includes.
        context.addFilter(CvMessageQueueWebConsoleFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest request, HttpServletResponse response) {
                response.setStatus(HttpServletResponse.SC_OK);
            }
        }), "/*");
        server.setHandler(context);
        server.start();
        return server;
    }

    private static String status(Server server, String from) throws Exception {
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        // The four-argument Socket binds the local end to from with any free port, so the server
        // sees that address as the client's.
        try (Socket socket = new Socket(InetAddress.getByName("127.0.0.1"), port, InetAddress.getByName(from), 0)) {
            // HTTP/1.0 without keep-alive, so the server answers once and closes the connection.
            socket.getOutputStream().write("GET /admin/ HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            // The status line reads like HTTP/1.1 200 OK, so the second space-separated field is
            // the code.
            return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII))
                    .readLine().split(" ")[1];
        }
    }

    @Test
    public void forbidsAnAddressNotInTheWhitelist() throws Exception {
        // No registry file, so the filter stays switched on.
        Files.deleteIfExists(REGISTRY);
        Server server = serve();
        try {
            assertEquals("200", status(server, "127.0.0.2"));
            assertEquals("403", status(server, "127.0.0.3"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void registryValueSwitchesTheFilterOff() throws Exception {
        Files.createDirectories(REGISTRY.getParent());
        Files.write(REGISTRY, "bDisableMessageQueueAccessControl=1\n".getBytes(StandardCharsets.UTF_8));
        Server server = serve();
        try {
            assertEquals("200", status(server, "127.0.0.3"));
        } finally {
            server.stop();
            // Removed in the finally so later tests find the filter switched on again.
            Files.delete(REGISTRY);
        }
    }
}
