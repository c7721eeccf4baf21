/*
 * Runs the command-line tool. main calls init, which forces TLSv1.2, parses the options into
 * instance fields and builds the ProxyConfig; it then lets the properties file override selected
 * values. applock then takes an exclusive lock file so that only one run proceeds at a time.
 * Depending on the mode flags, main then starts the web server, prints taxpayer data for one tax
 * number, or fetches a NAV exchange token. Finally it releases and deletes the lock. The instance
 * fields are shared state that these steps fill in order and that queryTaxNumber reads.
 */
package com.renvidor.navonline;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class InvoiceReceiver {

    /**
     * Property values are upper-cased before comparing with this, so true, True and TRUE all
     * enable a setting.
     */
    private static final String C_TRUE = "TRUE";
    private static final Logger LOGGER = LoggerFactory.getLogger(InvoiceReceiver.class);
    private static final String VERSION_INFO="InvoiceReceiver TaxCodeOnly 2020-2024. V3.2.0";

    private static final String C_MESSAGE = "message";
    private static final String C_LOCKFILE = "lockfile";
    private static final String C_HELP = "help";
    private static final String C_VERSION = "version";
    private static final String C_CONFIG = "config";
    private static final String C_SERVICEURL = "serviceurl";
    private static final String C_DISABLEPROP = "disablepropertiesfile";

    /**
     * Set by applock and reused by applockRelease, which deletes this same file; null until
     * applock runs.
     */
    File lockFile = null; //exclusion program exec file
    Properties props;
    /**
     * Cleared by -d; then getProperties does nothing and the command-line and built-in values stay
     * in force.
     */
    private boolean loadProperties=true;

    private Options options;
    private String propertiesPath = "./resources/InvoiceReceiver.properties";
    private String pathLockFile = "./resources/InvoiceReceiver.lock";
    /**
     * Held for the whole run; the lock only lasts while appLockStream's channel is open, so both
     * are kept until applockRelease.
     */
    private FileLock appLock;
    private FileOutputStream appLockStream=null;
    private String serviceUrl = "https://api-test.onlineszamla.nav.gov.hu/";
    private String interfaceid="QI";
    /**
     * userkeydata and softwaredata are built only from the properties file, so they stay null when
     * -d disables it.
     */
    private UserKeyData userkeydata;
    private SoftwareData softwaredata;
    private NavExchangeToken navexchagetoken;
    /**
     * Always replaced in init by initGetSimpleParametersProxy before getProperties adjusts it, so
     * later code sees a non-null instance.
     */
    private ProxyConfig proxyConfig = null;
    private boolean testonly = false;
    /**
     * Starts false; -T sets it and stores the number in taxnumbertoquery.
     */
    private boolean taxnumberonly=false;
    private String taxnumbertoquery = null;

    private boolean webserveronly = false;

    /**
     * Built-in default; -P replaces it, and a non-empty webserverport property then replaces that
     * in turn.
     */
    private Integer webserverport = 8099;
    /**
     * Seconds after the lock file's last change at which applock treats it as stale; -1, like any
     * value up to zero, means an existing lock file always blocks the run.
     */
    private Integer locktimeout=-1;
    private Long startTime=System.currentTimeMillis();

    public Long getStartTime() {
        return startTime;
    }

    public String getVersion()
    {
        return VERSION_INFO;
    }

    //================================ COMMON PROPERTY METHODS

    private String getPropertyDefault(Properties props, String key, String defvalue)
    {
        // Returns the property only when it is present and non-empty; a missing key or a
        // zero-length value keeps defvalue, e.g. responsefolder= leaves ./output/.
        final String tmpString = props.getProperty(key);
        if (tmpString != null && tmpString.length() > 0) defvalue = tmpString;
        return defvalue;
    }

    public void init(String[] args) throws ParseException, IOException, InvoiceReceiverException, SQLException {

        // The https.protocols system property limits the protocols that HttpsURLConnection offers.
        LOGGER.info("Forcing https.protocols=TLSv1.2");
        System.setProperty("https.protocols", "TLSv1.2");

        try {
            // Null key managers, trust managers and random make init use the JVM defaults; a
            // failure is only logged and the previous default context stays.
            SSLContext ctx = SSLContext.getInstance("TLSv1.2");
            ctx.init(null, null, null);
            SSLContext.setDefault(ctx);
        }
        catch (Exception e) {
            LOGGER.error("ERROR: {}",e.getMessage());
        }

        this.options = new Options();
        options.addOption("v", C_VERSION, false, "Version info");
        options.addOption("h", C_HELP, false, "Command line help");
        options.addOption("c", C_CONFIG, true, "Properties file location (Default: ./resources/InvoiceReceiver.properties)");
        options.addOption("k", C_LOCKFILE, true, "Lockfile location (Default ./resources/InvoiceReceiver.lock)");
        options.addOption("kt","locktimeout",true,"Lockfile timeout (Default: none)");
        options.addOption("u", C_SERVICEURL, true, "Service URL (Default: https://api-test.onlineszamla.nav.gov.hu/");
        options.addOption("d", C_DISABLEPROP, false, "Disable load of InvoiceReceiver.properties");
        options.addOption("p", "httpuseproxy", false, "Use http proxy");
        options.addOption("pt", "httpproxyprotocol", true, "Proxy protocol. Default: http Possible: http, https");
        options.addOption("ph", "httpproxyhost", true, "Proxy host. Default: localhost");
        options.addOption("pp", "httpproxyport", true, "Proxy port. Default: 3128");
        options.addOption("x", "httpuseproxyuser", false, "Use http with proxy user (requires -p also)");
        options.addOption("xu", "httpproxyuser", true, "Proxy user");
        options.addOption("xp", "httpproxypassword", true, "Proxy user password");
        options.addOption("t", C_TOKENTEST, false, "Test mode. Get NAV Exchange token.");
        options.addOption("T", C_TAXNUMBER, true, "Query taxNumber from NAV.");
        options.addOption("W", C_WEBSERVER, false, "Activate webserver mode.");
        options.addOption("P", C_WEBSERVERPORT, true, "Specify port for webserver.");
        options.addOption("IT", C_SPECINVOICEQUERYTAXNO, true, "Query specific invoice mode: tax No");


        CommandLineParser parser = new DefaultParser();
        // DefaultParser throws ParseException on an unknown option or a missing argument, which
        // ends init before any setting is applied.
        final CommandLine line = parser.parse(options, args);
        // Runs first so -v and -h can exit the JVM before properties or locks are touched.
        initGetSimpleParameters(line);
        // Must precede getProperties, because getProxyProperties edits the ProxyConfig created
        // here in place.
        initGetSimpleParametersProxy(line);

        // Properties are applied after the command line, so non-empty file values for
        // webserverport, and for proxy settings when the file enables the proxy, override the
        // options.
        getProperties();

        navexchagetoken=new NavExchangeToken();

    }


    //================================ GET PROPERTIES

    private void getProperties() throws IOException
    {
        if (loadProperties) {
            props = new Properties();
            // Opening and loading sit outside the try below, so a missing or unreadable file ends init
            // with an IOException, while errors in individual values below are only logged.
            try (InputStream propinput = new FileInputStream(propertiesPath)) {
                props.load(propinput);
            }
            try {  // Getting properties

                getFolderProperties();

                userkeydata=new UserKeyData(props);
                softwaredata=new SoftwareData(props);

                // Keeps only the first two characters; a missing interfaceid throws
                // NullPointerException and a shorter one StringIndexOutOfBoundsException, both
                // caught below, so serviceurl, webserverport and the proxy settings are skipped.
                interfaceid = props.getProperty("interfaceid").substring(0, 2);

                serviceUrl = getPropertyDefault(props, "serviceurl", serviceUrl);
                // A non-numeric value throws NumberFormatException into the catch below, so the
                // proxy settings after it are not read.
                webserverport=Integer.parseInt(getPropertyDefault(props,C_WEBSERVERPORT, Integer.toString(webserverport)));
                LOGGER.info("WebServerPort: {}",webserverport);

                //proxy settings
                getProxyProperties(props, proxyConfig);

            } catch (Exception e) {
                LOGGER.error("ERROR: Parsing property file: {}, {}: {}", propertiesPath, e.getClass(), e.getMessage());
            }

        }
    }

    private String responsefolder = "./output/";


    private void getFolderProperties() {

        responsefolder = getPropertyDefault(props,"responsefolder", responsefolder);

    }

    /**
     * The proxyConfig parameter is the field passed in and is modified in place.
     */
    private void getProxyProperties(final Properties props, final ProxyConfig proxyConfig) {
        String tmpString;
        // With no httpuseproxy property, the fallback string from the current ProxyConfig is
        // tested instead.
        tmpString = getPropertyDefault(props, "httpuseproxy", proxyConfig.getHttpuseproxyString());
        // compareTo returning 0 means the upper-cased text equals TRUE; any other value leaves the
        // existing proxy settings unchanged.
        if (tmpString.toUpperCase().compareTo(C_TRUE) == 0) {//http proxy settings
            proxyConfig.setHttpuseproxy(true);
            // Each setting falls back to the current ProxyConfig value when its property is empty
            // or missing.
            proxyConfig.setHttpproxyprotocol(getPropertyDefault(props, "httpproxyprotocol", proxyConfig.getHttpproxyprotocol()));
            proxyConfig.setHttpproxyhost(getPropertyDefault(props, "httpproxyhost", proxyConfig.getHttpproxyhost()));
            proxyConfig.setHttpproxyport(getPropertyDefault(props, "httpproxyport", proxyConfig.getHttpproxyport()));

            tmpString = getPropertyDefault(props, "httpuseproxyuser", proxyConfig.getHttpuseproxyuserString());
            if (tmpString.toUpperCase().compareTo(C_TRUE) == 0) {
                proxyConfig.setHttpuseproxyuser(true);
                proxyConfig.setHttpproxyuser(getPropertyDefault(props, "httpproxyuser", proxyConfig.getHttpproxyuser()));
                proxyConfig.setHttpproxypassword(getPropertyDefault(props, "httpproxypassword", proxyConfig.getHttpproxypassword()));
            }
            proxyConfig.logProxyConfig();
        }
    }

    //============================ LOCK FILE HANDLING


    public void applock() throws IOException {
        lockFile = new File(pathLockFile);
        // An existing lock file means another run holds it or a previous run ended without
        // releasing it.
        if (lockFile.exists()) {
            long lockmodified=lockFile.lastModified();
            long now=System.currentTimeMillis();
            // Stale when the timeout is positive and the file is older than it: with -kt 600 and a
            // file last touched 700 s ago, lockmodified + 600000 ms lies before now, so the run
            // proceeds.
            if (locktimeout>0 &&  (lockmodified+locktimeout*1000) < now ) {
                LOGGER.info("Lock timeout is greater than expected - IGNORING OLD LOCK, touching lockfile!");
                if (!lockFile.setLastModified(now))
                {
                    final String msg = "ERROR: LockFile exisits - unable to touch: " + pathLockFile;
                    LOGGER.error(msg);
                    throw new IllegalStateException(msg);
                }
            }
            else {
                final String msg = "ERROR: LockFile exisits - cannot run: " + pathLockFile;
                LOGGER.error(msg);
                throw new IllegalStateException(msg);
            }
        }
        // Creates the file or truncates an existing one; tryLock then asks the OS for an exclusive
        // lock without waiting.
        appLockStream = new FileOutputStream(lockFile);
        appLock = appLockStream.getChannel().tryLock();
        // tryLock returns null when another program holds an overlapping lock.
        if (appLock == null) {
            throw new IllegalStateException("ERROR: Unable to obtain filelock: " + pathLockFile);
        }
        LOGGER.debug("Application run is locked with filelock: {}", pathLockFile);
    }

    /**
     * Requires a preceding successful applock, since appLock, appLockStream and lockFile are only
     * set there.
     */
    public void applockRelease() throws IOException {
        // The lock is released and the stream closed before deleting, so the next run's exists()
        // check in applock finds no file.
        appLock.release();
        appLockStream.flush();
        appLockStream.close();
        if (!lockFile.setWritable(true))
            LOGGER.warn("AppFileLock is not writable!");
        if (lockFile.exists()) if (!Files.deleteIfExists(Paths.get(lockFile.getAbsolutePath())))
            LOGGER.error("Unable to delete lock file!");

    }

    //=================================================================== CMD LINE HANDLING

    /*
     * Checks the command line and sets the according parameters.
     */
    public void initGetSimpleParameters(CommandLine line) {

        // main has already logged the version line, so -v only has to exit with status 0.
        if (line.hasOption(C_VERSION)) {
            System.exit(0);
        }
        // The help text is printed and the JVM exits with status 0 before any later option is
        // examined.
        if (line.hasOption(C_HELP)) {
            // automatically generate the help statement
            HelpFormatter formatter = new HelpFormatter();
            final String C_HELP_HEADER = "CommandLine: java [debug_options] -jar invoicereceiver.jar [cmdline_options]\n";
            final String C_HELP_FOOTER = "\nDebug options:\n -Dlog4j.configurationFile=./resources/log4j2.xml   - Set log4j2 config xml path\n" +
                    "Certificate options: -Djavax.net.ssl.trustStore=./resources/cacerts.jks    - Override system certstore\n\n";

            formatter.printHelp("InvoiceReceiver", C_HELP_HEADER, options, C_HELP_FOOTER);
            System.exit(0);
        } else {
            LOGGER.info("use -h or --help for usage");
        }
        if (line.hasOption(C_CONFIG)) {
            propertiesPath = line.getOptionValue(C_CONFIG);
            LOGGER.info("PropertiesPath: {}", propertiesPath);
        }
        if (line.hasOption(C_SERVICEURL)) {
            serviceUrl = line.getOptionValue(C_SERVICEURL);
            LOGGER.info("ServiceUrl: {}", serviceUrl);
        }
        if (line.hasOption(C_DISABLEPROP)) {
            loadProperties=false;
        }

        if (line.hasOption(C_LOCKFILE)) {
            pathLockFile = line.getOptionValue(C_LOCKFILE);
            LOGGER.info("LockFilePath: {}", pathLockFile);
        }

        if (line.hasOption("locktimeout")) {
            locktimeout=Integer.parseInt(line.getOptionValue("locktimeout"));
            LOGGER.info("LockFile Timeout (secs): {}",locktimeout);
        }



        if (line.hasOption(C_TOKENTEST)) {
            testonly = true;
            LOGGER.info("Token test mode selected.");
        }

        if (line.hasOption(C_TAXNUMBER)) {
            taxnumberonly = true;
            taxnumbertoquery = line.getOptionValue(C_TAXNUMBER);
            LOGGER.info("Taxnumber Query mode selected.");
        }

        if (line.hasOption(C_WEBSERVER)) {
            webserveronly = true;
            LOGGER.info("Webserver mode selected.");
        }

        if (line.hasOption(C_WEBSERVERPORT)) {
            webserverport = Integer.parseInt(line.getOptionValue(C_WEBSERVERPORT));
            LOGGER.info("Webserver port configured: {}",webserverport);
        }


    }

    /*
     * Checks the command line and sets the according parameters.
     */
    public void initGetSimpleParametersProxy(final CommandLine line) throws InvoiceReceiverException {

        // Built-in defaults used when the options are absent; the password default is null rather
        // than empty.
        boolean httpuseproxy = false;
        boolean httpuseproxyuser = false;
        String httpproxyprotocol = "http";
        String httpproxyhost = "localhost";
        String httpproxyport = "3128";
        String httpproxyuser = "";
        String httpproxypassword = null;

        if (line.hasOption("httpuseproxy")) {
            httpuseproxy = true;
            LOGGER.info("Enabling http proxy");
        }
        // -x implies -p, so user authentication always comes with the proxy enabled.
        if (line.hasOption("httpuseproxyuser")) {
            httpuseproxyuser = true;
            httpuseproxy = true;
            LOGGER.info("Enabling http proxy user authentication");
        }

        if (line.hasOption("httpproxyprotocol")) {
            httpproxyprotocol = line.getOptionValue("httpproxyprotocol", httpproxyprotocol);
            // Only the exact lower-case values http and https are accepted; HTTP, for example, is
            // rejected.
            if (!httpproxyprotocol.equals("http") && !httpproxyprotocol.equals("https"))
            {
                throw new InvoiceReceiverException("Invalid proxy protocol: "+httpproxyprotocol);
            }

        }

        if (line.hasOption("httpproxyhost")) {
            httpproxyhost = line.getOptionValue("httpproxyhost", httpproxyhost);
        }
        if (line.hasOption("httpproxyport")) {
            httpproxyport = line.getOptionValue("httpproxyport", httpproxyport);
        }
        if (line.hasOption("httpproxyuser")) {
            httpproxyuser = line.getOptionValue("httpproxyuser", httpproxyuser);
        }
        if (line.hasOption("httpproxypassword")) {
            httpproxypassword = line.getOptionValue("httpproxypassword", httpproxypassword);
        }
        // A ProxyConfig is built even when the proxy is off, so proxyConfig is never null after
        // this.
        proxyConfig = new ProxyConfig(httpuseproxy, httpuseproxyuser, httpproxyprotocol, httpproxyhost, httpproxyport, httpproxyuser, httpproxypassword);

}

    //--------------------------------------------------------------------------------- Utility functions

    public static String fileToString(final String filename) throws IOException {

        // Concatenates lines without separators, so a file holding a and b on two lines yields ab.
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(filename))) {
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        } catch (Exception e) {
            LOGGER.error("ERROR: Reading file: {}", e.getMessage());
            throw e;
        }
        return builder.toString();
    }


    public static final String C_ERR_MESSAGE = "message";
    public static final String C_ERR_CODE = "errorCode";
    public static final String C_ERR_FUNCCODE = "funcCode";
    public static final String C_RETCODE_OK = "OK";
    /**
     * Long option names tested by the parse methods; C_WEBSERVERPORT is also the property key for
     * the port.
     */
    private static final String C_TOKENTEST = "tokentest";
    private static final String C_TAXNUMBER = "taxNumber";
    private static final String C_HTTPUSEPROXY = "httpuseproxy";
    private static final String C_HTTPUSEPROXYUSER = "httpuseproxyuser";
    private static final String C_HTTPPROXYPROTOCOL = "httpproxyprotocol";
    private static final String C_HTTPPROXYHOST = "httpproxyhost";
    private static final String C_HTTPPROXYPORT = "httpproxyport";
    private static final String C_HTTPPROXYUSER = "httpproxyuser";
    private static final String C_HTTPPROXYPASSSWORD = "httpproxypassword";
    private static final String C_WEBSERVER = "webservermode";
    public static final String C_WEBSERVERPORT = "webserverport";
    private static final String C_SPECINVOICEQUERYTAXNO = "specificinvoicetaxno";
    private static final String C_LOCKTIMEOUT="locktimeout";

    public JSONObject queryTaxNumber(final String paramTaxNumber, final int timeOutConnection, final int timeOutSocket) throws XPathExpressionException, ParserConfigurationException, TransformerFactoryConfigurationError, TransformerException, IOException, SAXException, InvoiceReceiverException {
        // All request building and parsing happens in NavRestHandler.queryTaxpayer; this only
        // picks the taxPayerData entry from its result map.
        Map<String, Object> retMap = NavRestHandler.queryTaxpayer(serviceUrl,interfaceid,userkeydata,softwaredata,proxyConfig,paramTaxNumber,timeOutConnection,timeOutSocket);
        return (JSONObject) retMap.get("taxPayerData");
    }



    //===========================================================================================================

    public static void main(String[] args) throws TransformerFactoryConfigurationError, Exception {

        LOGGER.info(VERSION_INFO);

        // init runs before applock, so -h and -v exit without creating a lock file.
        InvoiceReceiver app = new InvoiceReceiver();
        app.init(args);
        app.applock();
        // finally releases the lock file even when a mode below ends with an exception.
        try {

       // Modes are checked in the order webserver, tax number, token test, and only the first one
       // set runs.
       if (app.webserveronly) {
           LOGGER.info("WebServerMode starting...");
           WebServer server = new WebServer();
           server.startServer(app.webserverport,app);
       }
       else
       if (app.taxnumberonly) {
           LOGGER.info("Acquire taxNumber: {}",app.taxnumbertoquery);
           // The JSON result goes to standard output; the timeouts 30000 and 60000 are passed on
           // to NavRestHandler.
           System.out.println(app.queryTaxNumber(app.taxnumbertoquery,30000,60000));
       }
        else
        if (app.testonly)
        {
            LOGGER.info("Acquire NAV exchange token...");
            try {
                // Passing true as singletokenmode always requests a fresh token instead of reusing
                // the cached one.
                final String token = app.navexchagetoken.getExchangeToken(app.serviceUrl, app.interfaceid, app.userkeydata, app.softwaredata,true,app.proxyConfig,30000,60000);
                LOGGER.info("NAV Exchangetoken succesfully acquired: {}",token);
            }
            catch (Exception e) { LOGGER.warn("ERROR: Getting NAV exchangetoken: {}", ExceptionUtils.getRootCauseMessage(e)); }
        }

        } finally {
            app.applockRelease();
        }

        LOGGER.info("Application terminates.");

    }

}
