/*
 * Tests Payments and the shared helpers with no terminal connected. They cover the 1100 reply when
 * no port is found, the 1102 and 1101 parse results, the SHA-256 hex format, and the key order of
 * the sale request data.
 */
package paytm.edc.ecr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import org.junit.Before;
import org.junit.Test;

/**
 * The rules the jobs rest on, with no terminal plugged in.
 */
public class RulesTest {

    @Before
    public void logBuffer() {
        // Payments.sb is static and may be unset; each test makes sure it holds a StringBuilder
        // before calling the helpers directly.
        if (Payments.sb == null) {
            Payments.sb = new StringBuilder();
        }
    }

    @Test
    public void noTerminalAndAMissingPortGive1100() {
        // This only holds while PaymentsTest's socat link is absent; otherwise the port search
        // could reach a terminal.
        assertFalse(new java.io.File("/dev/ttyACM0").exists());
        String deviceNotAvailable = "{\"statusCode\":\"1100\",\"statusMessage\":\"Device is not available\"}";
        Payments payments = new Payments();
        assertEquals(deviceNotAvailable, payments.ConnectionCheck("/dev/ttyUSB9", 115200, 0, 8, 1, 0));
        assertEquals(deviceNotAvailable, payments.Sale("/dev/ttyUSB9", 115200, 0, 8, 1, 0, "M100", "O1", "CARD", "250", "", "", "", "", ""));
    }

    @Test
    public void parseRespDataGives1102OnChecksumMismatchAnd1101OnNoReply() {
        String data = "{\"orderId\":\"O1\",\"statusCode\":\"000\"}";
        // The digest of the data plus one space cannot match the data, so parsing gives 1102.
        String wrongChecksum = ActivityFlowsCommonMethods.ComputeSHA256(data + " ");
        assertEquals("1102", PaymentsTest.code(ActivityFlowsCommonMethods.ParseRespData(new DeviceResponse(wrongChecksum, data, "status_query", "1"))));
        assertEquals("1101", PaymentsTest.code(ActivityFlowsCommonMethods.ParseRespData(null)));
    }

    @Test
    public void computeSha256KeepsTheLeadingZeroNibbleInUppercase() {
        // The first byte of this digest is 0x03, so the expected text checks that the leading zero
        // is kept, in uppercase, over all 64 hex digits.
        assertEquals("03465023D0764C15752B18C4C2F00B9E87AC1AEA1DBEEC50CEB5417BA2C92577", ActivityFlowsCommonMethods.ComputeSHA256("order8"));
    }

    @Test
    public void saleFlowLeavesEmptyOptionalFieldsOutOfTheDataAndItsChecksum() {
        String request = new SaleActivityFlow().process("M100", "O1", "CARD", "250", "", "1", 0, "", "", "", "");
        JsonObject envelope = new Gson().fromJson(request, JsonObject.class);
        JsonObject data = envelope.getAsJsonObject("data");
        // Gson keeps keys in insertion order, so this checks both which keys are sent and their
        // order.
        assertEquals("[merchantId, orderId, paymentMode, amount, cardReadMode]", data.keySet().toString());
        // The checksum must equal the digest of the data re-serialized compactly by Gson.
        assertEquals(ActivityFlowsCommonMethods.ComputeSHA256(data.toString()), envelope.get("checksum").getAsString());
    }
}
