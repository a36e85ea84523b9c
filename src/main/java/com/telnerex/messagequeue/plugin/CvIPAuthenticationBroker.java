/*
 * Gates new broker connections by client IP when filtering is on. addConnection pulls a host from
 * the connection's remote address and matches it against a regex built from whitelist.txt. Allowed
 * connections pass to the next broker; others get a SecurityException. The pattern and loadTime
 * are instance state refreshed inside addConnection: the reload is forced hourly, and also
 * attempted on a refusal if the file changed. With no pattern loaded, every address is accepted.
 */
package com.telnerex.messagequeue.plugin;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.activemq.broker.Broker;
import org.apache.activemq.broker.BrokerFilter;
import org.apache.activemq.broker.ConnectionContext;
import org.apache.activemq.command.ConnectionInfo;
import org.slf4j.LoggerFactory;

public class CvIPAuthenticationBroker extends BrokerFilter {
    private final static org.slf4j.Logger log = LoggerFactory.getLogger(CvIPAuthenticationBroker.class);

    /**
     * Null until a whitelist with at least one entry has been read; a later read that yields no
     * entries keeps the previous pattern.
     */
    private Pattern allowPattern;

    private static final Charset ENCODING = StandardCharsets.UTF_8;

    /**
     * Static yet assigned in each constructor, so every instance points at the same conf path
     * resolved from the working directory.
     */
    private static String WHITELIST;
    private boolean enableFiltering;

    private static final long TIMEOUT = 1000 * 60 * 60; //60 minutes

    private long loadTime;

    /**
     * Create a Ip Auth Broker
     *
     * @param next Broker
     */
    public CvIPAuthenticationBroker(Broker next, boolean enableFiltering ) {
        super(next);
        this.enableFiltering = enableFiltering;
        WHITELIST = System.getProperty("user.dir")+ "/../conf/whitelist.txt";
        this.loadTime = 0;
    }

    /*
    * Is the whitelist file modified since the last load
    * */
    private boolean isWhiteListUpdated(){

        File whiteListFile = new File(WHITELIST);
        // Equal times count as updated. A missing file reports zero through the getModifiedTime
        // fallback, so once anything has loaded it is never seen as changed.
        if (this.loadTime > getModifiedTime(whiteListFile)){
            return false;
        }else{
            return true;
        }
    }

    /*
    * Load the whitelist file into the pattern object
    * */
    private boolean loadWhitelist(boolean forceLoad){
        log.info("Loading whitelist");
        boolean success = true;
        try{
            // Taken before reading, so an edit made during the read leaves a modified time newer
            // than loadTime and is picked up on the next check.
            long currentTime = System.currentTimeMillis();
            if (forceLoad == false && !isWhiteListUpdated()) {
                return success;
            }
            Path file = Paths.get(WHITELIST);
            String patternStr = readPatternFromResource(file);
            if (patternStr != null && !patternStr.isEmpty()) {
                allowPattern = Pattern.compile(patternStr);
            }
            this.loadTime = currentTime;
        }catch(Exception e) {
            log.error(e.getMessage());
            success = true;
        }

        return success;
    }


    private String readPatternFromResource(Path file) throws Exception {

        StringBuilder s = new StringBuilder();

        try (Stream<String> stream = Files.lines(file, ENCODING)) {
            stream.forEachOrdered(line -> {
                loadPattern(s, line);
            });
        } catch (Exception e) {
            String errMsg = "Failed to read white list";
            log.error(errMsg);
            log.error(e.getMessage());
            throw new Exception(errMsg);
        }

        if (s != null &&  s.length() > 0) {
            return s.substring(0, s.length() - 1);
        }

        return null;
    }

    private void loadPattern(StringBuilder s, String line) {
        if (line == null || line.trim().isEmpty()) {
            return;
        }

        // Lines starting with # or ! are comments; the check uses the untrimmed line, so indented
        // markers are kept as entries.
        if (line.startsWith("#") ||
                line.startsWith("!")) {
            return;
        }

        s.append(line.trim()).append("|");
        // Collapses the first run of two or more :0 groups into ::, unless the same run recurs
        // later, e.g. fe80:0:0:0:1 becomes fe80::1; the short form is added as an extra
        // alternative only when it differs.
        String normalizedIPv6 = line.trim().replaceAll("((?::0\\b){2,}):?(?!\\S*\\b\\1:0\\b)(\\S*)", "::$2");
        if (!line.trim().equalsIgnoreCase(normalizedIPv6)) {
            s.append(normalizedIPv6).append("|");
        }
    }

    private String extractIP(String inputUrl) {
        if (inputUrl.startsWith("vm://localhost")) {
            String modifiedStr = inputUrl.substring(5);
            String uri = modifiedStr.substring(0, modifiedStr.indexOf("#"));
            if (uri.equals("localhost"))
                return "127.0.0.1";
            return modifiedStr;
        }

        String tmpStr;
        int idx = inputUrl.indexOf("//");
        if (idx == -1) {
            return inputUrl;
        }

        tmpStr = inputUrl.substring(idx);
        int colonIdx = tmpStr.lastIndexOf(":");
        if (colonIdx == -1) {
            colonIdx = tmpStr.length() - 1;
        }

        return inputUrl.substring(idx + 2, idx + colonIdx);
    }

    private boolean isAllowed(String inputIp) {
        boolean ret = true;

        try {
            log.debug("RemoteAddress: " + inputIp);
            if (inputIp == null || inputIp.isEmpty()) {
                return false;
            }
            String ip = extractIP(inputIp);
            log.debug("Extracted IP: " + ip);
            Pattern pattern = this.allowPattern;
            if (pattern != null && pattern.matcher(ip).matches()) {
                return true;
            } // normalize ipv6
            else if (pattern != null && pattern.matcher(ip.replaceAll("((?::0\\b){2,}):?(?!\\S*\\b\\1:0\\b)(\\S*)", "::$2")).matches()) {
                return true;
            } else if (pattern == null) {
                /* if no whitelist file, allow all */
                return true;
            } else if (ip.equalsIgnoreCase(InetAddress.getLocalHost().getHostAddress().trim())) {
                return true;
            }
            ret = false;
        } catch (UnknownHostException e) {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }


    /**
     * Falls back to File.lastModified, which yields zero for a missing file, when the attribute
     * view cannot be read.
     */
    public long getModifiedTime( File file){
        try {
            BasicFileAttributeView attributes = Files.getFileAttributeView(
                    Paths.get(file.getAbsolutePath()), BasicFileAttributeView.class);
            BasicFileAttributes basicAttributes = attributes.readAttributes();
            return basicAttributes.lastModifiedTime().toMillis();
        }catch(Exception e){
            log.info("Failed to fetch modified time for [{}] with exception [{}]", file.getAbsolutePath(), e.getMessage());
            return file.lastModified(); //use last modified time as alternate
        }
    }

    @Override
    public void addConnection(ConnectionContext context, ConnectionInfo info) throws Exception {
        if (enableFiltering) {
            boolean isAllowed = true;

            // Hourly forced reload regardless of modified time; this is also the initial load,
            // since loadTime starts at zero.
            if ((System.currentTimeMillis() - loadTime ) > TIMEOUT ){
                loadWhitelist(true);
            }

            String remoteAddress = context.getConnection().getRemoteAddress();
            // On refusal, a reload that reads the file only if it changed, then a second check;
            // loadWhitelist returns true on every path, so the recheck always runs.
            if (!isAllowed(remoteAddress)) {
                //connection refused, check for whitelist file modified
                if (loadWhitelist(false)) {
                    isAllowed=isAllowed(remoteAddress);
                }
            }
            if( !isAllowed ){
                throw new SecurityException("Connecting from IP address " + remoteAddress + " is not allowed");
            }
        }
        super.addConnection(context, info);
    }
}
