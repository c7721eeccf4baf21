/*
 * Tests InvoiceReceiver's command-line behaviour without contacting NAV: help and version output
 * in a child JVM, the lock file with and without staleness, and the proxy-protocol check. Each
 * test builds fresh InvoiceReceiver instances and calls init before applock.
 */
package com.renvidor.navonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InvoiceReceiverTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Runs main in a separate JVM with this test's classpath and stderr merged into stdout, then
     * asserts exit code 0, showing the output when it is not.
     */
    private static String runProcess(String option) throws Exception {
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), InvoiceReceiver.class.getName(), option).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(output, 0, process.waitFor());
        return output;
    }

    @Test
    public void helpAndVersionExitZero() throws Exception {
        assertTrue(runProcess("-h").contains("-T,--taxNumber <arg>"));
        assertTrue(runProcess("-v").contains("InvoiceReceiver TaxCodeOnly 2020-2024. V3.2.0"));
    }

    @Test
    public void lockFileBlocksUnlessStale() throws Exception {
        // newFile creates the lock file, so the first instance finds it already present.
        File lock = tmp.newFile("InvoiceReceiver.lock");
        InvoiceReceiver blocked = new InvoiceReceiver();
        blocked.init(new String[] {"-d", "-k", lock.getPath()});
        assertTrue(assertThrows(IllegalStateException.class, blocked::applock).getMessage().contains("LockFile exisits - cannot run"));

        InvoiceReceiver fresh = new InvoiceReceiver();
        fresh.init(new String[] {"-d", "-k", lock.getPath(), "-kt", "60"});
        assertThrows(IllegalStateException.class, fresh::applock);

        // Backdated by two seconds, the file is older than the -kt 1 limit, so applock proceeds
        // and applockRelease removes it; with -kt 60 the same fresh file still blocked.
        assertTrue(lock.setLastModified(System.currentTimeMillis() - 2000));
        InvoiceReceiver stale = new InvoiceReceiver();
        stale.init(new String[] {"-d", "-k", lock.getPath(), "-kt", "1"});
        stale.applock();
        stale.applockRelease();
        assertFalse(lock.exists());
    }

    @Test
    public void proxyProtocolMustBeLowerCaseHttpOrHttps() throws Exception {
        InvoiceReceiver app = new InvoiceReceiver();
        // Upper-case HTTP is refused, while lower-case https passes init without an exception.
        Exception e = assertThrows(InvoiceReceiverException.class, () -> app.init(new String[] {"-d", "-pt", "HTTP"}));
        assertEquals("Invalid proxy protocol: HTTP", e.getMessage());
        app.init(new String[] {"-d", "-pt", "https"});
    }
}
