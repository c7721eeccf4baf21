/*
 * Integration tests that run InvoiceReceiver.main and NavExchangeToken against NavStub, which
 * startStub launches once per class on a free port and stopStub kills. Each run of main gets a
 * copy of the properties file whose serviceurl points at the stub, plus a lock file in the class's
 * temporary folder. Results are read from what main prints, or from the stub's log for issued
 * tokens. One test also needs a tinyproxy executable on the path.
 */
package com.renvidor.navonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the jobs against the NAV stand-in, stubs/NavStub.java, started as a process. */
public class NavServiceTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    private static final String PROPERTIES = "resources/InvoiceReceiver.properties";
    private static Process stub;
    private static File stubOutput;
    private static String serviceUrl;
    private static String clientProperties;
    private static final Properties props = new Properties();

    /**
     * Lets the OS pick a port by binding port 0, then closes the socket and returns the number for
     * the stub, proxy or web server to bind.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @BeforeClass
    public static void startStub() throws Exception {
        int port = freePort();
        serviceUrl = "http://localhost:" + port + "/";
        stubOutput = tmp.newFile("stub.log");
        // The stub runs as a single-file source program, with stdout and stderr both written to
        // stub.log for the checks below.
        stub = new ProcessBuilder(JAVA, "stubs/NavStub.java", Integer.toString(port), PROPERTIES).redirectErrorStream(true).redirectOutput(stubOutput).start();
        try (FileInputStream in = new FileInputStream(PROPERTIES)) {
            props.load(in);
        }
        // Only serviceurl differs from the shared properties file, so client and stub use the same
        // technical user and keys.
        props.setProperty("serviceurl", serviceUrl);
        clientProperties = tmp.newFile("client.properties").getPath();
        try (FileOutputStream out = new FileOutputStream(clientProperties)) {
            props.store(out, null);
        }
        // Polls the log every 200 ms for up to 100 tries, about 20 seconds. If the stub never says
        // listening, the loop just ends and the tests fail on their own.
        for (int i = 0; i < 100 && !stubLog().contains("listening"); i++) Thread.sleep(200);
    }

    @AfterClass
    public static void stopStub() {
        stub.destroy();
    }

    private static String stubLog() throws Exception {
        return Files.readString(stubOutput.toPath());
    }

    /** Runs main with the test's properties and the test folder's lock file, and returns what it printed. */
    private static String runMain(String... args) throws Exception {
        // Appends the four fixed arguments: {-T, 12345678} becomes {-T, 12345678, -c,
        // client.properties path, -k, temp folder/InvoiceReceiver.lock}.
        String[] all = Arrays.copyOf(args, args.length + 4);
        System.arraycopy(new String[] {"-c", clientProperties, "-k", tmp.getRoot() + "/InvoiceReceiver.lock"}, 0, all, args.length, 4);
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // main prints its result to System.out, so that stream is swapped for a buffer and
        // restored in finally, even when main throws.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            InvoiceReceiver.main(all);
        } finally {
            System.setOut(console);
        }
        return printed.toString(StandardCharsets.UTF_8).trim();
    }

    @Test
    public void taxNumberQuery() throws Exception {
        JSONObject taxpayer = new JSONObject(runMain("-T", "12345678"));
        assertEquals("MINTA KFT.", taxpayer.getString("taxpayerShortName"));
        assertEquals("07", taxpayer.getJSONObject("taxNumberDetail").getString("countyCode"));
        // A taxpayer that is not valid prints null. A 4-digit number fails the stub's 8-digit
        // check, and the exception from main carries the error code and message joined by a colon.
        assertEquals("null", runMain("-T", "11111111"));
        Exception e = assertThrows(InvoiceReceiverException.class, () -> runMain("-T", "1234"));
        assertTrue(e.getMessage().startsWith("INVALID_REQUEST: "));
        // The lock file must be gone even after the failed run.
        assertFalse(new File(tmp.getRoot(), "InvoiceReceiver.lock").exists());
    }

    @Test
    public void exchangeToken() throws Exception {
        UserKeyData user = new UserKeyData(props);
        SoftwareData software = new SoftwareData(props);
        ProxyConfig noProxy = new ProxyConfig(false, false, "http", "localhost", "3128", "", null);
        NavExchangeToken navToken = new NavExchangeToken();

        String token = navToken.getExchangeToken(serviceUrl, "QI", user, software, false, noProxy, 30000, 60000);
        // The stub prints each token in plain form before encrypting it, so this equality shows
        // the client returned the decrypted token.
        assertTrue(stubLog().contains("Issued exchange token: " + token + "\n"));
        // The stub grants five minutes; the 280000 to 300000 ms window allows up to 20 seconds
        // between issue and check.
        long validFor = navToken.getValidTo().getTime() - new Date().getTime();
        assertTrue(validFor > 280000 && validFor <= 300000);
        // A repeated call with false gets the same token back, while true gets a different one.
        assertEquals(token, navToken.getExchangeToken(serviceUrl, "QI", user, software, false, noProxy, 30000, 60000));
        assertNotEquals(token, navToken.getExchangeToken(serviceUrl, "QI", user, software, true, noProxy, 30000, 60000));

        // -t fetches a token, not a tax number
        int issued = stubLog().split("Issued exchange token").length;
        runMain("-t");
        assertEquals(issued + 1, stubLog().split("Issued exchange token").length);
    }

    @Test
    public void taxNumberQueryThroughProxyUser() throws Exception {
        String port = Integer.toString(freePort());
        File config = tmp.newFile("tinyproxy.conf");
        // tinyproxy listens on loopback only and demands basic auth as proxyuser with password
        // proxypass.
        Files.writeString(config.toPath(), "Port " + port + "\nListen 127.0.0.1\nBasicAuth proxyuser proxypass\n");
        Process proxy = new ProcessBuilder("tinyproxy", "-d", "-c", config.getPath()).redirectErrorStream(true).redirectOutput(tmp.newFile("tinyproxy.log")).start();
        try {
            Thread.sleep(1000);
            String taxpayer = runMain("-x", "-ph", "127.0.0.1", "-pp", port, "-xu", "proxyuser", "-xp", "proxypass", "-T", "12345678");
            assertEquals("12345678", new JSONObject(taxpayer).getJSONObject("taxNumberDetail").getString("taxpayerId"));
            // With the wrong password the proxy refuses the request, and main fails with an
            // exception.
            assertThrows(Exception.class, () -> runMain("-x", "-ph", "127.0.0.1", "-pp", port, "-xu", "proxyuser", "-xp", "wrong", "-T", "12345678"));
        } finally {
            proxy.destroy();
        }
    }

    @Test
    public void webServerMode() throws Exception {
        int port = freePort();
        // main returns once the server has started; the server's thread keeps serving for the rest
        // of this JVM.
        runMain("-W", "-P", Integer.toString(port));
        String base = "http://localhost:" + port + "/taxpayer?taxNumber=";
        HttpURLConnection found = (HttpURLConnection) new URL(base + "87654321").openConnection();
        assertEquals(200, found.getResponseCode());
        assertEquals("SELF_EMPLOYED", new JSONObject(new String(found.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getString("incorporation"));
        // The number that printed null in taxNumberQuery gets 404 here.
        assertEquals(404, ((HttpURLConnection) new URL(base + "11111111").openConnection()).getResponseCode());
    }
}
