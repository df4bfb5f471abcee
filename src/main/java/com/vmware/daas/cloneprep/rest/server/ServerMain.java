/*
 * Boots the NGVC REST server: main reads positional arguments, points java.util.logging at a file,
 * loads keystore settings from a JSON config or uses test mode, and starts a Grizzly server
 * hosting the Jersey application from createApp, over HTTPS when a keystore is configured. A
 * missing or unparsable config file, or an incomplete keystore setup, ends the process with exit
 * code 1 instead of throwing. After startup main parks its thread and leaves stopping the server
 * to a shutdown hook. The one-argument startServer overload runs in test mode over plain HTTP.
 */
package com.vmware.daas.cloneprep.rest.server;

import com.google.gson.Gson;
import com.vmware.daas.cloneprep.rest.common.RestUtil;
import com.vmware.vdi.logger.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.logging.Level;
import java.util.logging.SimpleFormatter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.grizzly.ssl.SSLContextConfigurator;
import org.glassfish.grizzly.ssl.SSLEngineConfigurator;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.logging.LoggingFeature;
import org.glassfish.jersey.server.ResourceConfig;

public class ServerMain {

    private static final Logger logger = Logger.getLogger(ServerMain.class);
    /**
     * System property whose value, when set, overrides both the config path argument and the OS
     * defaults.
     */
    private static final String NGVC_CONF_PROP = "ngvc.conf";
    private static final String DEFAULT_NGVC_CONF_FILE_LINUX =
            "/usr/local/desktone/release/active/ngvc/ngvc-server/conf/ngvc.conf";
    private static final String DEFAULT_NGVC_CONF_FILE_WINDOWS = "C:/temp/ngvc.conf";
    private static final String DEFAULT_JERSEY_LOG_WINDOWS = "C:/temp/jersey.log";
    private static final String DEFAULT_JERSEY_LOG_LINUX =
            "/usr/local/desktone/release/active/ngvc/ngvc-server/log/jersey.log";
    public static final String OS = System.getProperty("os.name").toLowerCase();

    /**
     * Arguments are positional and each is optional: address, run-inside-appliance flag, port, log
     * file path, config file path; a later one can only be given along with all earlier ones.
     */
    public static void main(String[] args) {
        try {
            String serverAddr = null;
            if (args.length >= 1)
                serverAddr = args[0];
            boolean runInsideAppliance = true;
            // Boolean.valueOf yields true only for "true" in any letter case, so any other value,
            // such as "yes", turns appliance mode off.
            if (args.length >= 2)
                runInsideAppliance = Boolean.valueOf(args[1]);
            // A non-numeric third argument makes Integer.valueOf throw NumberFormatException,
            // which falls to the catch below and is logged as fatal before main returns.
            int port = 9999;
            if (args.length >= 3)
                port = Integer.valueOf(args[2]);
            // Although named as directories, the fourth and fifth arguments are used as full file
            // paths: the log file handed to FileHandler and the config file opened by
            // getApplianceKeyStore.
            String ngvcLogDir = null;
            if (args.length >= 4)
                ngvcLogDir = String.valueOf(args[3]);
            String ngvcConfDir = null;
            if (args.length >= 5)
                ngvcConfDir = String.valueOf(args[4]);

            ApplianceKeyStore applianceKS = null;
            if (runInsideAppliance) {
                initLogging(ngvcLogDir);
                applianceKS = getApplianceKeyStore(ngvcConfDir);
            } else {
                // Outside the appliance no config is read: logs go to jersey.log in the working
                // directory and test mode forces plain HTTP.
                initLogging(".\\jersey.log");
                applianceKS = new ApplianceKeyStore();
                applianceKS.testmode = true;
            }

            final HttpServer server = startServer(serverAddr, port, applianceKS);
            // The hook runs when the JVM shuts down, for example on SIGTERM or Ctrl+C, and is
            // where main's server gets stopped.
            Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override
                public void run() {
                    logger.info("Stopping NGVC server...");
                    server.shutdownNow();
                }
            });
            // Joining the current thread waits for that same thread to end, which never happens,
            // so main blocks here until the JVM exits.
            Thread.currentThread().join();
        } catch (Throwable t) {
            // Any startup failure, including argument parsing and logging setup errors, is logged
            // as fatal and main returns; the System.exit calls inside the helpers end the process
            // before reaching here.
            logger.fatal(t.getMessage(), t);
        }
    }

    /**
     * A fresh keystore with testmode set makes isSecure return false, so this server listens over
     * plain HTTP.
     */
    public static HttpServer startServer(String serverAddr) {
        ApplianceKeyStore applianKS = new ApplianceKeyStore();
        applianKS.testmode = true;
        return startServer(serverAddr, applianKS);
    }
    /**
     * Passes -1 as the port; what base URI that produces is decided by RestUtil.getBaseUri.
     */
    public static HttpServer startServer(String serverAddr, ApplianceKeyStore applianceKS) {
        return startServer(serverAddr, -1, applianceKS);
    }
    /**
     * isSecure runs first and may terminate the process; its answer both selects the scheme given
     * to getBaseUri and decides whether TLS is configured, so the URI and the listener always
     * agree.
     */
    public static HttpServer startServer(String serverAddr, int port, ApplianceKeyStore applianceKS) {
        boolean isSSL = isSecure(applianceKS);
        HttpServer server = null;
        if (isSSL) {
            SSLContextConfigurator sslContext = new SSLContextConfigurator();
            // set up security context
            sslContext.setKeyStoreFile(applianceKS.keystoreFile); // contains server keypair
            sslContext.setKeyStorePass(applianceKS.keystorePassword);
            // Client mode off makes the TLS engine act as the server side of the handshake.
            SSLEngineConfigurator sslConf = new SSLEngineConfigurator(sslContext)
                    .setClientMode(false);
            // The true argument starts the server at once, so it is already listening when this
            // returns.
            server = GrizzlyHttpServerFactory.createHttpServer(RestUtil.getBaseUri(serverAddr, port, isSSL),
                    createApp(), true, sslConf);

        } else {
            // Only the plain-HTTP branch wraps startup errors; the failure is printed to stderr
            // and rethrown with the base URI so the log shows which address failed.
            try {
                server = GrizzlyHttpServerFactory.createHttpServer(RestUtil.getBaseUri(serverAddr, port, isSSL), createApp());
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException("Failed to start NGVC server on "
                        + RestUtil.getBaseUri(serverAddr, port, isSSL), e);
            }
        }
        logger.info(String.format("NGVC server started. Listening on " + RestUtil.getBaseUri(serverAddr, port, isSSL)));
        return server;
    }
    /**
     * Resolves the config path in this order: the ngvc.conf system property, then the argument,
     * then the Windows or Linux default; on any other OS with neither set, the path stays null and
     * FileReader throws NullPointerException, which is not caught here.
     */
    private static ApplianceKeyStore getApplianceKeyStore(String ngvcConfDir) {
        Gson gson = new Gson();
        BufferedReader br= null;
        ApplianceKeyStore applianceKS = null;
        String ngvcConfFile = System.getProperty(NGVC_CONF_PROP);
        if (ngvcConfFile == null) {
            if (!StringUtils.isEmpty(ngvcConfDir)) {
                ngvcConfFile = ngvcConfDir;
            } else if (SystemUtils.IS_OS_WINDOWS) {
                ngvcConfFile = DEFAULT_NGVC_CONF_FILE_WINDOWS ;
            } else if (SystemUtils.IS_OS_LINUX) {
                ngvcConfFile = DEFAULT_NGVC_CONF_FILE_LINUX;
            }
        }
        try {
            br = new BufferedReader(new FileReader(ngvcConfFile));
        } catch (FileNotFoundException e) {
            logger.error(ngvcConfFile + " not found. Exiting!!");
            System.exit(1);
        }
        try {
            // Gson fills ApplianceKeyStore by field name, so the JSON keys are keystoreFile,
            // keystorePassword and testmode; unknown keys are ignored and absent ones stay null or
            // false.
            applianceKS = gson.fromJson(br, ApplianceKeyStore.class);
        } catch (Exception ex) {
            logger.error("ERROR parsing " + ngvcConfFile + ". Exiting!!", ex);
            System.exit(1);
        }
        // An empty file makes Gson return null; the blank ApplianceKeyStore returned instead has
        // no keystore and testmode false, so isSecure will then exit.
        if (applianceKS == null)
            return new ApplianceKeyStore();
        return applianceKS;
    }
    /**
     * Returns false in test mode without any checks, and otherwise returns true only after every
     * check passes; no keystore file, no password, or a path that is missing or is a directory
     * each exit with code 1.
     */
    private static boolean isSecure(ApplianceKeyStore applianceKS) {
        if (applianceKS.testmode) {
            logger.warn("Server running in testmode. Using isSSL=false");
            return false;
        }
        String keystoreFile = applianceKS.keystoreFile;
        String keystorePassword = applianceKS.keystorePassword;
        boolean isSSL = false;
        if (keystoreFile != null) {
            if (keystorePassword != null) {
                // check if the keystore file exists
                File f = new File(keystoreFile);
                if (!f.exists() || f.isDirectory()) {
                    logger.error("Missing keystore file " + keystoreFile + ". Exiting!!", new Exception("Missing keystore file"));
                    System.exit(1);
                } else {
                    isSSL = true;
                }
            } else {
                logger.error("Missing keystore password. Exiting!!", new Exception("Missing keystore password"));
                System.exit(1);
            }
        } else {
            logger.warn("keystore file not specified in ngvc.conf. Exiting!!");
            System.exit(1);
        }

        logger.warn("Server running in secure mode. Using isSSL=true");
        return isSSL;
    }
    // ============== helper classes ==================
    private static class ApplianceKeyStore {
        /**
         * Filled by Gson from the config file or set directly in test mode; being nested, its
         * private fields are read directly by the outer class.
         */
        private String keystoreFile;
        private String keystorePassword;
        /**
         * When true, isSecure skips all keystore checks and the server uses plain HTTP.
         */
        private boolean testmode = false;
    }
    /**
     * The package scan picks up resources under com.vmware.daas.cloneprep.rest including
     * subpackages; LoggingFeature is attached to the root java.util.logging logger, the same one
     * initJavaUtilLogging points at the log file.
     */
    public static ResourceConfig createApp() {
        return new ResourceConfig()
                // RESTful services
                .packages("com.vmware.daas.cloneprep.rest")
                .register(JacksonFeature.class)
                // exception handler
                .register(ClonePrepFaultExceptionMapper.class)
                // request trace
                .register(NgvcApplicationEventListener.class)
                // logger
                .register(new LoggingFeature(java.util.logging.Logger.getLogger("")))
                .setApplicationName("NGVC");
    }

    /**
     * An empty path falls back to the OS default jersey.log location; on an OS that is neither
     * Linux nor Windows it is passed on unchanged.
     */
    private static void initLogging(String ngvcLogDir) throws Exception {
        if (StringUtils.isEmpty(ngvcLogDir)) {
            if (SystemUtils.IS_OS_LINUX) {
                ngvcLogDir = DEFAULT_JERSEY_LOG_LINUX;
            } else if (SystemUtils.IS_OS_WINDOWS) {
                ngvcLogDir = DEFAULT_JERSEY_LOG_WINDOWS;
            }
        }
        initJavaUtilLogging(ngvcLogDir);
    }
    private static void initJavaUtilLogging(String logFilePath) throws Exception {
        String iso8601DateFormat =
                "%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS,%1$tL %4$s %5$s%6$s%n";
        // Must be set before SimpleFormatter reads it, hence before the formatter below is built;
        // argument 1 is the timestamp, 4 the level, 5 the message and 6 any throwable, giving
        // year-month-day hour:minute:second,millis then level and message.
        System.setProperty("java.util.logging.SimpleFormatter.format", iso8601DateFormat);
        // FileHandler treats the path as a pattern and by default overwrites the file on each
        // start instead of appending.
        java.util.logging.FileHandler fileHandler = new java.util.logging.FileHandler(logFilePath);
        fileHandler.setFormatter(new SimpleFormatter());
        // make sure all the existing handlers removed
        java.util.logging.Logger logger;
        logger = java.util.logging.Logger.getLogger("");
        // With the root level OFF, loggers that inherit their level from the root discard every
        // record; only loggers given their own level still reach the file handler.
        logger.setLevel(Level.OFF);
        // Removing the default handlers, such as the console handler, before adding the file
        // handler sends output to the file alone; in the other order the loop would remove the new
        // handler too.
        for (java.util.logging.Handler handler : logger.getHandlers()) {
            logger.removeHandler(handler);
        }
        logger.addHandler(fileHandler);
    }
}
