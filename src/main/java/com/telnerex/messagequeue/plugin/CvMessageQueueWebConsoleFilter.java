/*
 * Servlet filter that restricts web console requests to client addresses matching a regex built
 * from the same whitelist.txt entries, answering 403 otherwise. The pattern is reloaded on a
 * request once an hour has passed since the last refresh; an empty, missing or unreadable file
 * yields a null pattern, which lets every address through. A registry flag read in init can switch
 * the check off entirely.
 */
package com.telnerex.messagequeue.plugin;

import telnerex.cte.registry.CvRegistry;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.LoggerFactory;

public class CvMessageQueueWebConsoleFilter implements Filter {
    private final static org.slf4j.Logger log = LoggerFactory.getLogger(CvMessageQueueWebConsoleFilter.class);

    /**
     * Volatile so that a pattern swapped in by one request thread is seen by others.
     */
    private volatile Pattern allow = null;

    private static final long INTERVAL = 1000 * 60 * 60; //60 minutes

    /**
     * Static and so shared by all filter instances, while the pattern itself is per instance.
     */
    private static long lastRefreshTime = 0;

    private static final String whiteListFilePath = System.getProperty("user.dir")+ "/../conf/whitelist.txt";
    private boolean disabled;

    @Override
    public void destroy() {
    }

    private void checkAndRefreshList() {
        if ((System.currentTimeMillis() - lastRefreshTime) > INTERVAL) {
            log.debug("Refresh access list");
            refreshAccessList();
        }
    }

    private void refreshAccessList() {
        try {
            allow = getPattern(Paths.get(whiteListFilePath));
            // Set even when the result is null, so a missing file is not looked for again until
            // the interval passes.
            lastRefreshTime = System.currentTimeMillis();
        } catch (Exception e) {
            log.error("Error while refreshing access list: " + e.getMessage());
        }
    }

    private Pattern getPattern(Path file) {
        Pattern ret = null;
        if (file != null) {

            String str = readPatternFromResource(file);
            if (str == null || str.isEmpty()) {
                return ret;
            }
            ret = Pattern.compile(str);
        }
        return ret;
    }

    private void loadPattern(StringBuilder s, String line) {
        if (line == null || line.trim().isEmpty()) {
            return;
        }

        if (line.startsWith("#") ||
                line.startsWith("!")) {
            return;
        }

        // Entries are joined as alternatives; unlike the broker filter, no compressed IPv6 form is
        // added.
        s.append(line.trim()).append("|");
    }

    private String readPatternFromResource(final Path file) {

        StringBuilder s = new StringBuilder();

        try (Stream<String> stream = Files.lines(file, StandardCharsets.UTF_8)) {
            stream.forEachOrdered(line -> {
                loadPattern(s, line);
            });
        } catch (Exception e) {
            //suppress error, an unreadable file leaves no pattern
            log.warn("Reading access list failed: " + e.getMessage());
        }
        // Strips the trailing '|' from the last entry.
        if (s != null &&  s.length() > 0) {
            return s.substring(0, s.length() - 1);
        }

        return null;
    }

    private boolean isAllowed(String ip) {

        if (ip == null || ip.isEmpty()) {
            return false;
        }
        Pattern pattern = allow;

        if (pattern != null && pattern.matcher(ip).matches()) {
            return true;
        } else if (pattern == null) {
            /* if no whitelist file, allow all */
            return true;
        }

        return false;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        if(disabled){
            chain.doFilter(request, response);
            return;
        }

        String ip = request.getRemoteAddr();
        log.debug("checking access for: " + ip);
        // Refresh runs before the check so the first request loads the list, lastRefreshTime
        // starting at zero.
        checkAndRefreshList();
        if (isAllowed(ip)) {
            log.debug("Access is allowed for: " + ip);
            chain.doFilter(request, response);
            return;
        }
        log.debug("Access denied for " + ip);
        ((HttpServletResponse) response).sendError(HttpServletResponse.SC_FORBIDDEN);
    }

    @Override
    public void init(FilterConfig config) throws ServletException {
        CvRegistry registry = CvRegistry.getInstance(System.getProperty("instance"));
        Integer value = registry.getIntValue("MessageQueue", "bDisableMessageQueueAccessControl");
        // Only a registry value of exactly 1 disables the check; a missing value or any other
        // number leaves it on.
        if(value != null && value == 1){
            this.disabled = true;
        }else{
            this.disabled = false;
        }
    }
}
