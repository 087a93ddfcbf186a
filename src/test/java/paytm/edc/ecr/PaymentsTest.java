/*
 * Runs each public Payments job over a serial line that socat makes from a pty pair. A separate
 * JVM running stubs/EdcTerminal.java answers on the far end; both processes are started once
 * before all tests and stopped after them. One paid order is shared by the sale, status, print
 * receipt and void tests: it is made lazily by paidSale() and cached in static fields. Name order
 * runs the void test last, so earlier tests still see that order paid. The cancel test and the
 * stale reply test use their own order ids or their own pty pair, and every check reads statusCode
 * from the reply parsed by Gson.
 */
package paytm.edc.ecr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Each job through Payments against the terminal stand-in, plugged in with socat at /dev/ttyACM0.
 * Methods run by name: the status test reads the shared paid order before the void test voids it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PaymentsTest {

    /**
     * The name socat links for the library's side; EdcTerminal listens on the other end,
     * terminalEnd.
     */
    static final String PORT = "/dev/ttyACM0";
    static final String MERCHANT = "M100";
    /**
     * The millisecond suffix gives each run its own order id.
     */
    static final String PAID_ORDER = "PAID" + System.currentTimeMillis();
    static Process socat;
    static Process terminal;
    /**
     * Holds the reply of the first sale of PAID_ORDER; paidSaleMillis holds how long that call
     * blocked.
     */
    static String paidSale;
    static long paidSaleMillis;

    @BeforeClass
    public static void plugTerminalIn() throws Exception {
        String terminalEnd = "/tmp/ttyEDC-test";
        socat = ptyPair(PORT, terminalEnd);
        // Surefire's test class path is used when present, so the child JVM can load gson and
        // jssc; otherwise this JVM's own class path is used.
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        // The first poll comes 10 s after the sale, so a sale paid after 12 s is pending there.
        terminal = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classPath,
                "stubs/EdcTerminal.java", terminalEnd, "12").redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // EdcTerminal prints its "listening" line only after the port is opened and set up, so
        // this read blocks until it is ready; it gives null if the process exits first.
        String line = new BufferedReader(new InputStreamReader(terminal.getInputStream())).readLine();
        assertTrue("terminal stand-in did not start", line != null && line.contains("listening"));
    }

    /** A socat pty pair linked at both names, started and waited for. */
    static Process ptyPair(String ecrEnd, String edcEnd) throws Exception {
        // raw and echo=0 let the framed bytes pass unchanged, with nothing echoed back; link= puts
        // symlinks at the two given names.
        Process pair = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + ecrEnd, "pty,raw,echo=0,link=" + edcEnd).inheritIO().start();
        // Waits until socat has made both links; if it never makes them, this loop does not end.
        while (!new File(ecrEnd).exists() || !new File(edcEnd).exists()) {
            Thread.sleep(100);
        }
        return pair;
    }

    @AfterClass
    public static void unplugTerminal() throws Exception {
        terminal.destroy();
        socat.destroy();
        // Waits for socat to exit so the next test class does not start while the old pair is
        // still running.
        socat.waitFor();
    }

    static JsonObject json(String reply) {
        return new Gson().fromJson(reply, JsonObject.class);
    }

    static String code(String reply) {
        return json(reply).get("statusCode").getAsString();
    }

    static String sale(String orderId) {
        // The final 0 keeps debug mode off (debugModeOneAppendsTheCallToLogger passes 1). The
        // trailing empty strings are optional fields, which RulesTest shows are left out of the
        // request data.
        return new Payments().Sale(PORT, 115200, 0, 8, 1, 0, MERCHANT, orderId, "CARD", "250", "", "", "", "", "");
    }

    /** The paid order that Sale, Status, PrintReceipt and Void share, made once. */
    static synchronized String paidSale() {
        // Synchronized with a null check, so PAID_ORDER is sold only once. In name order the print
        // receipt test calls this first and pays the whole wait.
        if (paidSale == null) {
            long start = System.currentTimeMillis();
            paidSale = sale(PAID_ORDER);
            paidSaleMillis = System.currentTimeMillis() - start;
        }
        return paidSale;
    }

    @Test
    public void cancelWhileSalePollsEndsTheSaleWith301() throws Exception {
        // A fresh id, so the terminal treats the order as new rather than answering 202.
        final String orderId = "CANCEL" + System.currentTimeMillis();
        final String[] saleReply = new String[1];
        Thread saleThread = new Thread(() -> saleReply[0] = sale(orderId));
        saleThread.start();
        // After 3 s the sale is pending at the terminal, ahead of its first poll at 10 s. The
        // cancel gets 000 and marks the order cancelled, so the next poll reads 301 and the sale
        // ends.
        Thread.sleep(3000);
        assertEquals("000", code(new Payments().Cancel(PORT, 115200, 0, 8, 1, 0, MERCHANT, orderId)));
        // join() makes the array element written by the sale thread visible here.
        saleThread.join();
        assertEquals("301", code(saleReply[0]));
    }

    @Test
    public void connectionCheckAnswers000() {
        assertEquals("000", code(new Payments().ConnectionCheck(PORT, 115200, 0, 8, 1, 0)));
    }

    @Test
    public void debugModeOneAppendsTheCallToLogger() throws Exception {
        File logger = new File("logger.txt");
        long before = logger.length();
        String reply = new Payments().ConnectionCheck(PORT, 115200, 0, 8, 1, 1);
        // Only the bytes added by this call are checked. For example, if the log held 500 bytes
        // before, substring(500) is the new text.
        String appended = new String(Files.readAllBytes(Paths.get("logger.txt"))).substring((int) before);
        assertTrue(appended.contains("ConnectionCheck() :: Verified final response : " + reply));
    }

    @Test
    public void portSearchFindsTheTerminalFromAMissingPortName() {
        // This port name does not exist, so the reply comes from Payments searching other ports
        // and finding /dev/ttyACM0.
        assertEquals("000", code(new Payments().ConnectionCheck("/dev/ttyUSB9", 115200, 0, 8, 1, 0)));
    }

    @Test
    public void printReceiptOfAPaidOrderAnswers000() {
        paidSale();
        // The terminal prints only for paid or voided orders, and name order runs this before the
        // void test.
        assertEquals("000", code(new Payments().PrintReceipt(PORT, 115200, 0, 8, 1, 0, MERCHANT, PAID_ORDER)));
    }

    @Test
    public void saleEndsPaidAfterAPendingFirstPoll() {
        assertEquals("000", code(paidSale()));
        // The terminal pays after 12 s while the first poll comes at 10 s. Taking more than 12000
        // ms shows that poll read 102 and a later poll read 000.
        assertTrue("paid at the first poll: " + paidSaleMillis, paidSaleMillis > 12000);
    }

    @Test
    public void saleOfAKnownOrderAnswers202WithoutPolling() {
        paidSale();
        long start = System.currentTimeMillis();
        // The terminal answers a known orderId with 202. Coming back in under 5 s shows the sale
        // did not go on to poll.
        assertEquals("202", code(sale(PAID_ORDER)));
        assertTrue(System.currentTimeMillis() - start < 5000);
    }

    @Test
    public void statusOfAPaidOrderAnswers000WithTheAmount() {
        paidSale();
        JsonObject status = json(new Payments().Status(PORT, 115200, 0, 8, 1, 0, MERCHANT, PAID_ORDER));
        assertEquals("000", status.get("statusCode").getAsString());
        // The terminal keeps the sale's amount per order and returns it on status queries.
        assertEquals("250", status.get("amount").getAsString());
    }

    @Test
    public void statusSkipsAStaleReplySentAheadOfItsOwn() throws Exception {
        String ecrEnd = "/tmp/ttyECR-stale";
        String edcEnd = "/tmp/ttyEDC-stale";
        // A private pair, so this test writes the replies itself and the shared terminal never
        // sees the request.
        Process pair = ptyPair(ecrEnd, edcEnd);
        // The test is the terminal here: one write holds a reply of an earlier request, then this one's.
        new Thread(() -> {
            try (DataInputStream in = new DataInputStream(new FileInputStream(edcEnd)); OutputStream out = new FileOutputStream(edcEnd)) {
                byte[] request = new byte[4];
                // Reads the four-digit ASCII length prefix, then exactly that many body bytes;
                // "0123" means 123 bytes.
                in.readFully(request);
                request = new byte[Integer.parseInt(new String(request))];
                in.readFully(request);
                // Sends, in one write, a reply carrying requestId "1" followed by one carrying the
                // request's own requestId.
                out.write((statusReply("1") + statusReply(json(new String(request)).get("requestId").getAsString())).getBytes());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
        try {
            assertEquals("000", code(new Payments().Status(ecrEnd, 115200, 0, 8, 1, 0, MERCHANT, "ORDER1")));
        } finally {
            // Stops socat even when the assertion fails.
            pair.destroy();
        }
    }

    static String statusReply(String requestId) {
        String data = "{\"orderId\":\"ORDER1\",\"statusCode\":\"000\",\"statusMessage\":\"Transaction successful\"}";
        // The checksum is the SHA-256 of the data text exactly as it appears in the body.
        String body = "{\"command\":\"status_query\",\"requestId\":\"" + requestId + "\",\"checksum\":\""
                + ActivityFlowsCommonMethods.ComputeSHA256(data) + "\",\"data\":" + data + "}";
        // Frames the body with its length as four digits, such as "0190". Every character is
        // ASCII, so the count of chars equals the count of bytes.
        return String.format("%04d", body.length()) + body;
    }

    @Test
    public void voidOfAPaidOrderAnswers000AndStatusThen302() {
        paidSale();
        assertEquals("000", code(new Payments().Void(PORT, 115200, 0, 8, 1, 0, MERCHANT, PAID_ORDER)));
        // The void marks the order voided at the terminal, so a status query now reads 302.
        assertEquals("302", code(new Payments().Status(PORT, 115200, 0, 8, 1, 0, MERCHANT, PAID_ORDER)));
    }
}
