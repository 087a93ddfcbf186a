/*
 * Drives a payment terminal over a serial port. Each public operation builds a request with its
 * activity-flow object, sends it through ReadWriteOnTerminal and turns the device reply into a
 * response string with ActivityFlowsCommonMethods.ParseRespData. On failure it returns an
 * ErrorResponse string instead of throwing. ReadWriteOnTerminal opens the port through connect,
 * which can fall back to a port found by matching configured USB device ids, frames the request
 * with a four-digit length, collects length-framed replies until one carries the same request id,
 * and closes the port it opened. Sale can then poll Status until a non-pending status code appears
 * or a configured time runs out. Settings come from a properties file in the working directory,
 * and every method logs into one static StringBuilder that addLog writes to logger.txt in debug
 * mode and then empties.
 */
package paytm.edc.ecr;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JOptionPane;

import jssc.SerialPort;
import jssc.SerialPortException;

/**
 * Public operations share one shape: log the arguments, build the request, exchange it with the
 * terminal, parse the reply, and flush the log in a finally block. Any exception becomes an
 * ErrorResponse string built from the exception message.
 */
public class Payments implements IPayments
{
    /**
     * Disabling HTML escaping only changes how Gson serializes, so characters such as '<', '>' and
     * '&' stay literal. Within this class the instance is used only to parse replies into
     * JsonObject.
     */
    protected static Gson GSON_SINGLETON = new GsonBuilder().disableHtmlEscaping().create();

    private static final String WORKING_DIR = System.getProperty("user.dir");
    private static final String CONFIG_FILE_PATH = WORKING_DIR + "/PaytmPayments.properties";

    /**
     * The log buffer is static, so every instance and every method appends to the same text. Each
     * addLog call writes it, in debug mode, and then clears it. Lines appended before a nested
     * call are therefore written under that nested call's caption.
     */
    static StringBuilder sb = null;
    /**
     * Holds the last parsed reply. Every operation overwrites it, including the Status calls that
     * Sale makes while it polls.
     */
    String verifiedResp = "";
    /**
     * Timeout in milliseconds for collecting a reply in ReadWriteOnTerminal. It stays at 30000
     * unless the properties file sets ReadWriteTimeout.
     */
    private long readWriteTimeout = 30000;

    /**
     * The timeout is read once, when the object is built. Sale, by contrast, reads its own
     * settings from the file again on every call.
     */
    public Payments() {
        loadGlobalConfig();
    }

    /**
     * Reads ReadWriteTimeout as whole seconds and stores it in milliseconds, so a value of 45
     * becomes 45000. A missing key or a blank value leaves the default. A missing file or a
     * non-numeric value ends in the catch, which also keeps the default.
     */
    private void loadGlobalConfig() {
        try {
            InputStream is = new FileInputStream(CONFIG_FILE_PATH);
            Properties prop = new Properties();
            prop.load(is);
            is.close();
            String timeoutStr = prop.getProperty("ReadWriteTimeout");
            if (timeoutStr != null && !timeoutStr.trim().isEmpty()) {
                readWriteTimeout = Long.parseLong(timeoutStr.trim()) * 1000; // Convert seconds to milliseconds
            }
        } catch (Exception ex) {
            // If error, keep default value of 30 seconds
            if (sb == null) sb = new StringBuilder();
            // This line stays in the shared buffer until the next addLog call writes it out.
            sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " : loadGlobalConfig() :: Error loading ReadWriteTimeout, using default value: " + readWriteTimeout + "\n");
        }
    }

    /**
     * Sends a sale request and returns the parsed terminal reply. When
     * StatusCheckOnSaleRequestEnabled is true and the reply's statusCode is one of the
     * acknowledgement codes, it then polls Status. It returns the first status reply whose code is
     * not pending, or a Timeout error response if none comes in time.
     */
    @Override
    public String Sale(String portName, int baudRate, int parity, int dataBits, int stopBits, int debugMode,
            String merchantId, String orderId, String paymentMode, String amount, String subWalletInfo, String extendInfo, String printInfo, String gstInformation, String cardReadMode)
    {
        SaleActivityFlow saleFlow = new SaleActivityFlow();
        // The request id is the timestamp as a string. ReadWriteOnTerminal accepts only a reply
        // that echoes this id back.
        String requestId = GetUniqueTransactionId(Utils.DateTimeNow());
        if (sb == null)
            sb = new StringBuilder();
        sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " :  Sale() :: method just called\n");
        sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " :  Sale() arguments :: " +
                "portName=[" + portName + "],baudRate=[" + baudRate + "],parity=[" + parity + "],dataBits=[" + dataBits + "],stopBits=[" + stopBits + "],debugMode=[" + debugMode + "], "
                + "merchantId =[" + merchantId + "], OrderId =[" + orderId + "], paymentMode =[" + paymentMode + "],amount =[" + amount + "], subWalletInfo =[" + subWalletInfo
                + "], extendInfo =[" + extendInfo + "], printInfo =[" + printInfo + "], gstInformation =[" + gstInformation + "], cardReadMode =[" + cardReadMode  + "]\n");

        try
        {
            InputStream is = new FileInputStream(CONFIG_FILE_PATH);
            Properties prop = new Properties();
            prop.load(is);
            is.close();

            // Every key read here must be present. A missing key makes getProperty return null, so
            // trim throws. The catch then returns an error response built from that exception's
            // message.
            boolean StatusCheckOnSaleRequestEnabled = prop.getProperty("StatusCheckOnSaleRequestEnabled").trim().equalsIgnoreCase("true");
            long SaleRequestTimeout = Long.parseLong(prop.getProperty("SaleRequestTimeout").trim());
            long StatusCheckInterval = Long.parseLong(prop.getProperty("StatusCheckInterval").trim());
            long StatusCheckStart = Long.parseLong(prop.getProperty("StatusCheckStart").trim());
            // Both code lists are comma-separated, and each entry is trimmed, so "A, B" and "A,B"
            // give the same list.
            String[] tmpArr = prop.getProperty("SaleAckStatusCode").trim().split(",");
            List<String> SaleAckStatusCode = new ArrayList<String>();
            for (String tmpStr : tmpArr) {
                SaleAckStatusCode.add(tmpStr.trim());
            }
            tmpArr = prop.getProperty("TransactionPendingStatusCodes").trim().split(",");
            List<String> TransactionPendingStatusCodes = new ArrayList<String>();
            for (String tmpStr : tmpArr) {
                TransactionPendingStatusCodes.add(tmpStr.trim());
            }

            String Request = saleFlow.process(merchantId, orderId, paymentMode, amount, subWalletInfo, requestId, debugMode, extendInfo,printInfo, gstInformation, cardReadMode);

            DeviceResponse DeviceResp = ReadWriteOnTerminal(portName, baudRate, parity, dataBits, stopBits, debugMode, requestId, orderId, Request);

            // The poll timeout starts from here, after the first terminal exchange has finished,
            // not from the moment Sale was called.
            long startTime = Utils.DateTimeNow();
            verifiedResp = ActivityFlowsCommonMethods.ParseRespData(DeviceResp);
            sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " : Sale() :: Verified final response : " + verifiedResp + "\n");


            if (StatusCheckOnSaleRequestEnabled) {
                // The reply must be JSON with a statusCode field. If it has none, get returns null
                // and the call throws, which the catch turns into an error response.
                JsonObject jObject = GSON_SINGLETON.fromJson(verifiedResp, JsonObject.class);
                String saleStatusCode = jObject.get("statusCode").getAsString();
                if (SaleAckStatusCode.contains(saleStatusCode)) {
                    sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " : Sale() :: Process Transaction Initiated with status Code " + saleStatusCode + "\n");
                    // The first wait is StatusCheckStart less StatusCheckInterval, and each loop
                    // pass then waits one more interval. So the first status query comes about
                    // StatusCheckStart seconds after the reply. For example, with start 10 and
                    // interval 5, it sleeps 5 s, then 5 s more, then queries, and queries again
                    // every 5 s. StatusCheckStart must not be less than StatusCheckInterval,
                    // because Thread.sleep throws IllegalArgumentException for a negative time.
                    Thread.sleep((StatusCheckStart - StatusCheckInterval) * 1000);
                    // Elapsed time is checked only before each sleep. A pass that begins just
                    // inside SaleRequestTimeout still sleeps and queries once more. For example,
                    // with a 120 s limit and a 5 s interval, the last query can come up to about
                    // 125 s after startTime.
                    while (Utils.DateTimeNow() - startTime < (SaleRequestTimeout * 1000)) {
                        Thread.sleep(StatusCheckInterval * 1000);
                        // Each Status call opens and closes the port on its own, takes a new
                        // request id, and flushes and clears the shared log buffer.
                        verifiedResp = Status(portName, baudRate, parity, dataBits, stopBits, debugMode, merchantId, orderId);
                        if (verifiedResp != null && !verifiedResp.isEmpty()) {
                            sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " : Sale() :: Status Response: " + verifiedResp + "\n");
                            JsonObject jObjectStatus = GSON_SINGLETON.fromJson(verifiedResp, JsonObject.class);
                            String statusCode = jObjectStatus.get("statusCode").getAsString();
                            // Codes listed as pending keep the loop going. Any other code, success
                            // or failure alike, ends polling with that reply.
                            if (!TransactionPendingStatusCodes.contains(statusCode)) {
                                sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " : Sale() :: Verified final response : " + verifiedResp + "\n");
                                return verifiedResp;
                            }
                        }
                    }

                    // Reached only when every status reply within SaleRequestTimeout was empty or
                    // carried a pending code.
                    ErrorResponse errResp = new ErrorResponse(Constants.ErrorType.Timeout.toString());
                    verifiedResp = errResp.toString();
                    sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " : Sale() :: Error response : " + verifiedResp + "\n");
                    return verifiedResp;
                } else {
                    // A first reply whose statusCode is not an acknowledgement code is returned
                    // without polling.
                    return verifiedResp;
                }
            }
            return verifiedResp;

        } catch (Exception ex)
        {
            // Only the message of the error response goes back to the caller. The stack trace goes
            // to the log and to the debug dialog.
            String exptn = "Error:\n" + ex.getMessage() + "\n\nStack Trace:\n" + Utils.getStackTraceString(ex);
            sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " :  Sale() :: " + exptn + "\n");

            // The dialog blocks until it is dismissed, so it appears only when debugMode is 1.
            if (debugMode == 1) {
                JOptionPane.showMessageDialog(null, exptn, "Error", JOptionPane.INFORMATION_MESSAGE);
            }
            ErrorResponse errResp = new ErrorResponse(ex.getMessage());
            sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " : Sale() :: Error response : " + errResp.toString() + "\n");
            return errResp.toString();
        }
        finally
        {
            // Runs on both the return and the error path. It writes whatever is still in the
            // shared buffer under the Sale caption and then empties it.
            addLog("Sale()", sb.toString(), debugMode);
        }
    }

    /**
     * Sends a void request for an order and returns the parsed reply. The reply is accepted only
     * if its request id and its data.orderId both match.
     */
    @Override
    public String Void(String portName, int baudRate, int parity, int dataBits, int stopBits, int debugMode, String merchantId,
            String orderId)
    {
        VoidActivityFlow voidFlow = new VoidActivityFlow();
        String requestId = GetUniqueTransactionId(Utils.DateTimeNow());
        if (sb == null)
            sb = new StringBuilder();
        sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " :  Void() :: method just called\n");
        sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " :  Void() arguments :: " +
                "portName=[" + portName + "],baudRate=[" + baudRate + "],parity=[" + parity + "],dataBits=[" + dataBits + "],stopBits=[" + stopBits + "],debugMode=[" + debugMode + "], "
                + "merchantId =[" + merchantId + "], OrderId =[" + orderId + "]" + "\n");

        try
        {
            // The void request carries no amount. Only merchantId, orderId, the new request id and
            // debugMode go into it.
            String Request = voidFlow.process(merchantId, orderId, requestId, debugMode);

            DeviceResponse DeviceResp = ReadWriteOnTerminal(portName, baudRate, parity, dataBits, stopBits, debugMode, requestId, orderId, Request);
            verifiedResp = ActivityFlowsCommonMethods.ParseRespData(DeviceResp);
            sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " : Void() :: Verified final response : " + verifiedResp + "\n");

            return verifiedResp;

        } catch (Exception ex)
        {
            String exptn = "Error:\n" + ex.getMessage() + "\n\nStack Trace:\n" + Utils.getStackTraceString(ex);
            sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " :  Void() :: " + exptn + "\n");
            if (debugMode == 1) {
                JOptionPane.showMessageDialog(null, exptn, "Error", JOptionPane.INFORMATION_MESSAGE);
            }
            ErrorResponse errResp = new ErrorResponse(ex.getMessage());
            sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " : Void() :: Error response : " + errResp.toString() + "\n");
            return errResp.toString();
        }
        finally
        {
            // Lines logged before ReadWriteOnTerminal have already been flushed by that method's
            // own addLog, so this writes only what was appended afterwards.
            addLog("Void()", sb.toString(), debugMode);
        }
    }

    /**
     * Sends a cancel request through the same exchange as Void, with its own flow object. It needs
     * the same match on request id and orderId.
     */
    @Override
    public String Cancel(String portName, int baudRate, int parity, int dataBits, int stopBits, int debugMode,
            String merchantId, String orderId)
    {
        CancelActivityFlow cancelFlow = new CancelActivityFlow();
        String requestId = GetUniqueTransactionId(Utils.DateTimeNow());
        if (sb == null)
            sb = new StringBuilder();
        sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " :  Cancel() :: method just called\n");
        sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " :  Cancel() arguments :: " +
                "portName=[" + portName + "],baudRate=[" + baudRate + "],parity=[" + parity + "],dataBits=[" + dataBits + "],stopBits=[" + stopBits + "],debugMode=[" + debugMode + "], "
                + "merchantId =[" + merchantId + "], OrderId =[" + orderId + "]" + "\n");
        try
        {
            String Request = cancelFlow.process(merchantId, orderId, requestId, debugMode);
            DeviceResponse DeviceResp = ReadWriteOnTerminal(portName, baudRate, parity, dataBits, stopBits, debugMode, requestId, orderId, Request);
            verifiedResp = ActivityFlowsCommonMethods.ParseRespData(DeviceResp);
            sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " : Cancel() :: Verified final response : " + verifiedResp + "\n");

            return verifiedResp;

        } catch (Exception ex)
        {
            String exptn = "Error:\n" + ex.getMessage() + "\n\nStack Trace:\n" + Utils.getStackTraceString(ex);
            sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " :  Cancel() :: " + exptn + "\n");
            if (debugMode == 1) {
                JOptionPane.showMessageDialog(null, exptn, "Error", JOptionPane.INFORMATION_MESSAGE);
            }
            ErrorResponse errResp = new ErrorResponse(ex.getMessage());
            sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " : Cancel() :: Error response : " + errResp.toString() + "\n");
            return errResp.toString();
        }
        finally
        {
            addLog("Cancel()", sb.toString(), debugMode);
        }
    }

    /**
     * Queries the terminal for an order's current state. Sale calls it repeatedly while polling,
     * and callers can also use it directly.
     */
    @Override
    public String Status(String portName, int baudRate, int parity, int dataBits, int stopBits, int debugMode,
            String merchantId, String orderId)
    {
        StatusActivityFlow statusQuery = new StatusActivityFlow();
        String requestId = GetUniqueTransactionId(Utils.DateTimeNow());
        if (sb == null)
            sb = new StringBuilder();
        sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " :  Status() :: method just called\n");
        sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " :  Status() arguments :: " +
                "portName=[" + portName + "],baudRate=[" + baudRate + "],parity=[" + parity + "],dataBits=[" + dataBits + "],stopBits=[" + stopBits + "],debugMode=[" + debugMode + "], "
                + "merchantId =[" + merchantId + "], OrderId =[" + orderId + "]" + "\n");

        try
        {
            String Request = statusQuery.process(merchantId, orderId, requestId, debugMode);
            DeviceResponse DeviceResp = ReadWriteOnTerminal(portName, baudRate, parity, dataBits, stopBits, debugMode, requestId, orderId,Request);
            verifiedResp = ActivityFlowsCommonMethods.ParseRespData(DeviceResp);
            sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " : Status() :: Verified final response : " + verifiedResp + "\n");

            return verifiedResp;

        } catch (Exception ex)
        {
            String exptn = "Error:\n" + ex.getMessage() + "\n\nStack Trace:\n" + Utils.getStackTraceString(ex);
            sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " :  Status() :: " + exptn + "\n");
            if (debugMode == 1) {
                JOptionPane.showMessageDialog(null, exptn, "Error", JOptionPane.INFORMATION_MESSAGE);
            }
            ErrorResponse errResp = new ErrorResponse(ex.getMessage());
            sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " : Status() :: Error response : " + errResp.toString() + "\n");
            return errResp.toString();
        }
        finally
        {
            addLog("Status()", sb.toString(), debugMode);
        }
    }

    /**
     * Sends a request with no merchant or order data to see whether the terminal answers on the
     * port.
     */
    @Override
    public String ConnectionCheck(String portName, int baudRate, int parity, int dataBits, int stopBits, int debugMode)
    {
        ConnectionCheckActivityFlow conCheck = new ConnectionCheckActivityFlow();
        String requestId = GetUniqueTransactionId(Utils.DateTimeNow());
        if (sb == null)
            sb = new StringBuilder();
        sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " :  ConnectionCheck() :: method just called\n");
        sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " :  ConnectionCheck() arguments :: " +
                "portName=[" + portName + "],baudRate=[" + baudRate + "],parity=[" + parity + "],dataBits=[" + dataBits + "],stopBits=[" + stopBits + "],"
                + "debugMode=[" + debugMode + "]" + "\n");

        try
        {
            String Request = conCheck.process(requestId, debugMode);
            // A null orderId makes ReadWriteOnTerminal match the reply on request id alone.
            DeviceResponse DeviceResp = ReadWriteOnTerminal(portName, baudRate, parity, dataBits, stopBits, debugMode, requestId, null, Request);
            verifiedResp = ActivityFlowsCommonMethods.ParseRespData(DeviceResp);
            sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " : ConnectionCheck() :: Verified final response : " + verifiedResp + "\n");

            return verifiedResp;

        } catch (Exception ex)
        {
            String exptn = "Error:\n" + ex.getMessage() + "\n\nStack Trace:\n" + Utils.getStackTraceString(ex);
            sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " :  ConnectionCheck() :: " + exptn + "\n");
            if (debugMode == 1) {
                JOptionPane.showMessageDialog(null, exptn, "Error", JOptionPane.INFORMATION_MESSAGE);
            }
            ErrorResponse errResp = new ErrorResponse(ex.getMessage());
            sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " : ConnectionCheck() :: Error response : " + errResp.toString() + "\n");
            return errResp.toString();
        }
        finally
        {
            addLog("ConnectionCheck()", sb.toString(), debugMode);
        }
    }

    /**
     * Asks the terminal to print a receipt for an order. The reply must match on request id and
     * orderId like the other order operations.
     */
    @Override
    public String PrintReceipt(String portName, int baudRate, int parity, int dataBits, int stopBits, int debugMode,
            String merchantId, String orderId)
    {
        PrintReceiptActivityFlow printReceipt = new PrintReceiptActivityFlow();
        String requestId = GetUniqueTransactionId(Utils.DateTimeNow());
        if (sb == null)
            sb = new StringBuilder();
        sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " :  PrintReceipt() :: method just called\n");
        sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " :  PrintReceipt() arguments :: " +
                "portName=[" + portName + "],baudRate=[" + baudRate + "],parity=[" + parity + "],dataBits=[" + dataBits + "],stopBits=[" + stopBits + "],debugMode=[" + debugMode + "], "
                + "merchantId =[" + merchantId + "], OrderId =[" + orderId + "]" + "\n");
        try
        {
            String Request = printReceipt.process(merchantId, orderId, requestId, debugMode);
            DeviceResponse DeviceResp = ReadWriteOnTerminal(portName, baudRate, parity, dataBits, stopBits, debugMode, requestId, orderId, Request);
            verifiedResp = ActivityFlowsCommonMethods.ParseRespData(DeviceResp);
            sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " : PrintReceipt() :: Verified final response : " + verifiedResp + "\n");

            return verifiedResp;

        } catch (Exception ex)
        {
            String exptn = "Error:\n" + ex.getMessage() + "\n\nStack Trace:\n" + Utils.getStackTraceString(ex);
            sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " :  PrintReceipt() :: " + exptn + "\n");
            if (debugMode == 1) {
                JOptionPane.showMessageDialog(null, exptn, "Error", JOptionPane.INFORMATION_MESSAGE);
            }
            ErrorResponse errResp = new ErrorResponse(ex.getMessage());
            sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " : PrintReceipt() :: Error response : " + errResp.toString() + "\n");
            return errResp.toString();
        }
        finally
        {
            addLog("PrintReceipt()", sb.toString(), debugMode);
        }
    }

    /**
     * Discards any bytes waiting in the port's receive and transmit buffers. It does nothing for a
     * null or closed port. Called before writing, it keeps leftover bytes from an earlier exchange
     * from being read as the next reply's length header.
     */
    private void ClearBuffers(SerialPort sp) throws SerialPortException {
        if (sp != null && sp.isOpened()) {
            boolean purged = sp.purgePort(SerialPort.PURGE_RXCLEAR | SerialPort.PURGE_TXCLEAR);
            if (purged) {
                sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " :  ClearBuffers() :: IN/OUT buffers purged\n");
            }
        }
    }

    /**
     * Returns true only when closePort completed without throwing. A null port or a failed close
     * returns false and is logged. Its finally calls addLog, which flushes and clears the shared
     * buffer.
     */
    private boolean disconnect(SerialPort sp, int debugMode) {
        if (sb == null)
            sb = new StringBuilder();
        sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " :  disconnect() :: method just called\n");
        try {
            if (sp != null) {
                sp.closePort();
                sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " :  disconnect() :: serialPort.Close() finish\n");
                return true;
            } else {
                sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " :  disconnect() :: serialPort is null, returning false from here\n");
                return false;
            }
        } catch (Exception ex) {
            String exptn = "Error: " + ex.getMessage() + "\nStack Trace: " + Utils.getStackTraceString(ex);
            sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " :  disconnect() :: " + exptn + "\n");
            return false;
        } finally {
            addLog("disconnect()", sb.toString(), debugMode);
        }
    }

    /**
     * Makes at most two attempts to open the port and set its line parameters. After a
     * SerialPortException, the second attempt uses the port name found by getPortNo, and an empty
     * result ends with null at once. For example, if COM3 cannot be opened and getPortNo finds
     * COM5, the second pass opens COM5. Any other exception retries with the same name. When both
     * attempts fail, null is returned.
     */
    private SerialPort connect(String portName, int baudRate, int parity, int dataBits, int stopBits, int debugMode)
    {
        for (int i = 0; i < 2; i++) {
            if (sb == null)
                sb = new StringBuilder();
            sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " :  connect() :: method just called\n");
            SerialPort serialPort = null;
            try {
                serialPort = new SerialPort(portName);
                boolean rtsEnabled = true;
                boolean dtrEnabled = true;
                if (!serialPort.isOpened()) {
                    boolean opened = serialPort.openPort();
                    if (opened) {
                        sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " :  connect() :: port has been opened now\n");
                        // Line parameters are set only after a successful open, with RTS and DTR
                        // both raised.
                        serialPort.setParams(baudRate, dataBits, stopBits, parity, rtsEnabled, dtrEnabled);
                        return serialPort;
                    } else {
                        sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " :  connect() :: can't open port\n");
                        // Cleared before throwing so the catch below does not try to close a port
                        // that never opened.
                        serialPort = null;
                        throw new SerialPortException(portName, "openPort()", "Cannot open port");
                    }
                } else {
                    sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " :  connect() :: port is already open\n");
                    serialPort.setParams(baudRate, dataBits, stopBits, parity, rtsEnabled, dtrEnabled);
                    return serialPort;
                }
            } catch (SerialPortException ex) {
                if (serialPort != null) {
                    // Reached when the port object exists, for example when setParams fails after
                    // openPort. The port is closed before the next attempt.
                    disconnect(serialPort, debugMode);
                    serialPort = null;
                    sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " :  connect() :: serialPort.Dispose() called, closed the port and set it null in catch\n");
                }
                String exptn = "IOException : Error:\n" + ex.getMessage() + "\n\nStack Trace:\n"
                        + Utils.getStackTraceString(ex);
                sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " :  connect() :: " + exptn + "\n");
                addLog("connect()", sb.toString(), debugMode);
                // Replaces the port name for the next pass only. After the final pass this lookup
                // still runs, but its result is not used unless it is empty.
                portName = getPortNo();
                if (portName == null || portName.equals(""))
                    return null;
            } catch (Exception ex) {
                if (serialPort != null) {
                    disconnect(serialPort, debugMode);
                    serialPort = null;
                    sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " :  connect() :: serialPort.Dispose() called, closed the port and set it null in catch\n");
                }
                String exptn = "Exception Error:\n" + ex.getMessage() + "\n\nStack Trace:\n"
                        + Utils.getStackTraceString(ex);
                sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " :  connect() :: " + exptn + "\n");
                addLog("connect()", sb.toString(), debugMode);
            }
        }

        return null;
    }

    /**
     * Appends the buffered text to logger.txt in the working directory, under a caption line, only
     * when debugMode is 1. A failed write is swallowed.
     */
    static void addLog(String caption, String logmsg, int debugMode)
    {
        if (debugMode == 1)
        {
            FileWriter f = null;
            try
            {
                f = new FileWriter(WORKING_DIR + "/logger.txt", true);
                f.write("Caption : " + caption + "\n" + logmsg + "\n");
                f.flush();
                f.close();
                f = null;
            } catch (Exception ex)
            {
                // A failed log write is not reported.
            } finally
            {
                if (f != null)
                {
                    try
                    {
                        f.flush();
                        f.close();
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                    f = null;
                }
            }
        }
        // Runs for every debugMode, so logs collected in non-debug mode are dropped here rather
        // than kept for later.
        sb.setLength(0);
    }

    /**
     * Finds the serial port of a configured USB device by running an OS-specific command and
     * taking the first output line that names a port. It returns an empty string when nothing is
     * configured, the OS is not recognised, no line matches, or an error occurs.
     */
    private String getPortNo() {
        if (sb == null) sb = new StringBuilder();
        sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " :  getPortNo() :: method just called\n");

        String portno = "";
        List<String> deviceInstances = getDeviceInstances();
        sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " :  getPortNo() :: DeviceInstances from configuration : " + deviceInstances + "\n");
        if (deviceInstances.isEmpty())
            return portno;

        BufferedReader bufferedReader = null;
        Process child = null;
        try {
            // The OS is chosen by substring match on the lower-cased os.name. Windows is checked
            // first, then Linux, then Mac.
            String osName = System.getProperty("os.name").toLowerCase();
            boolean isWindows = osName.contains("windows");
            boolean isLinux = osName.contains("linux");
            boolean isMac = osName.contains("mac");

            List<String> commands = null;
            String portIdentifier = "";

            if (isWindows) {
                portIdentifier = "COM";
                commands = getWindowScript(deviceInstances);
            } else if (isLinux) {
                portIdentifier = "/dev/tty";
                commands = getLinuxScript(deviceInstances);
            } else if (isMac) {
                portIdentifier = "/dev/tty";
                commands = getMacScript(deviceInstances);
            } else {
                sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " :  getPortNo() :: OS is other than Windows/Linux/Mac\n");
                return portno;
            }

            // The command runs directly, not through a shell. On Linux and Mac it runs the
            // get-port.sh script just written, and on Windows it runs wmic with the built WHERE
            // clause as one argument.
            ProcessBuilder processBuilder = new ProcessBuilder(commands);
            sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " :  getPortNo() :: Starting process to detect port\n");
            child = processBuilder.start();

            sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " :  getPortNo() :: Get process input stream\n");
            bufferedReader = new BufferedReader(new InputStreamReader(child.getInputStream()));

            String line;
            sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " :  getPortNo() :: Starting to read from input stream\n");
            // Reading stops at the first matching line. Later matches and any remaining output are
            // ignored, and the process is destroyed in the finally block.
            while ((line = bufferedReader.readLine()) != null) {
                if (line.contains(portIdentifier)) {
                    if (isWindows) {
                        // A wmic Caption line such as "USB Serial Device (COM5)" becomes "COM5".
                        // The text from the last "(COM" on is kept and the parentheses are
                        // removed. A line that contains COM but not "(COM" makes substring throw,
                        // and the catch then leads to an empty result.
                        portno = line.substring(line.lastIndexOf("(COM")).replace("(", "").replace(")", "");
                    } else {
                        // The scripts print bare device paths, so the trimmed line is the port
                        // name.
                        portno = line.trim();
                    }
                    sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " :  getPortNo() :: found : " + portno + "\n");
                    break;
                }
            }
            return portno;
        } catch (Exception ex) {
            String exptn = "Exception Error:\n" + ex.getMessage() + "\n\nStack Trace:\n" + Utils.getStackTraceString(ex);
            sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " :  getPortNo() :: " + exptn + "\n");
        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
                if (child != null) {
                    child.destroy();
                }
            } catch (IOException e) {
            }
        }
        return portno;
    }

    /**
     * Reads DeviceInstances as a comma-separated list. Each entry has single quotes removed and
     * "&amp;" turned back into "&". For example "'USB\VID_1A2B&amp;PID_3C4D'" becomes
     * USB\VID_1A2B&PID_3C4D. A missing key or file gives an empty list.
     */
    private List<String> getDeviceInstances() {
        sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " :  loading device instance path\n");
        List<String> deviceInstances = new ArrayList<>();
        try {
            InputStream is = new FileInputStream(CONFIG_FILE_PATH);
            Properties prop = new Properties();
            prop.load(is);
            is.close();

            String deviceInstanceStr = prop.getProperty("DeviceInstances").trim();
            String[] instances = deviceInstanceStr.split(",");
            for (String instance : instances) {
                instance = instance.replace("'", "").trim();
                deviceInstances.add(instance.replace("&amp;", "&"));
            }
            return deviceInstances;
        } catch (Exception ex) {
            String exptn = "Exception Error:\n" + ex.getMessage() + "\n\nStack Trace:\n" + Utils.getStackTraceString(ex);
            sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " :  getPortNo() :: " + exptn + "\n");
        }
        return deviceInstances;
    }

    /**
     * Splits a device instance string into its vendor and product ids. The vendor id is taken only
     * when an '&' follows "VID_", so "USB\VID_1A2B&PID_3C4D" gives vid "1A2B" and pid "3C4D". A
     * string with "VID_1A2B" and no later '&' gives an empty vid.
     */
    private DeviceIdentifier extractVidPid(String deviceInstance) {
        String vid = "";
        String pid = "";

        if (deviceInstance.contains("VID_")) {
            int vidStart = deviceInstance.indexOf("VID_") + 4;
            int vidEnd = deviceInstance.indexOf("&", vidStart);
            if (vidEnd != -1) {
                vid = deviceInstance.substring(vidStart, vidEnd);
            }
        }

        if (deviceInstance.contains("PID_")) {
            int pidStart = deviceInstance.indexOf("PID_") + 4;
            int pidEnd = deviceInstance.indexOf("&", pidStart);
            // When no '&' follows PID_, the pid runs to the end of the string, less a trailing
            // '%' wildcard of the wmic LIKE query. For "...PID_3C4D%", for example, pid is "3C4D".
            if (pidEnd == -1) {
                pidEnd = deviceInstance.endsWith("%") ? deviceInstance.length() - 1 : deviceInstance.length();
            }
            pid = deviceInstance.substring(pidStart, pidEnd);
        }

        return new DeviceIdentifier(vid, pid);
    }

    /**
     * Writes get-port.sh, which loops over every /dev/ttyACM* device, walks its udev attributes,
     * and prints the device path when any configured id matches. It returns the command that runs
     * the script with sh.
     */
    private List<String> getLinuxScript(List<String> deviceInstances) throws IOException {
        sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " :  getPortNo() :: Linux OS detected\n");

        // The file is overwritten on each call, and the Mac script uses the same path.
        FileWriter f = new FileWriter(WORKING_DIR + "/get-port.sh", false);
        f.write("myvar=$(ls /dev/ttyACM*);\n");
        f.write("for word in $myvar;\n");
        f.write("do\n");

        // For each instance, the pattern adds its product id and its vendor id, lower-cased,
        // joined by '|'. A device matching either id of any configured instance is therefore
        // printed. The Java escapes write \" into the script, so "VID_1A2B&PID_3C4D" adds
        // ATTRS{idProduct}==\"3c4d\"|ATTRS{idVendor}==\"1a2b\".
        StringBuilder grepCommand = new StringBuilder("grep -E '");
        for (int i = 0; i < deviceInstances.size(); i++) {
            DeviceIdentifier deviceIdentifier = extractVidPid(deviceInstances.get(i));
            grepCommand.append("ATTRS{idProduct}==\\\"").append(deviceIdentifier.pid.toLowerCase()).append("\\\"|")
                    .append("ATTRS{idVendor}==\\\"").append(deviceIdentifier.vid.toLowerCase()).append("\\\"");
            if (i < deviceInstances.size() - 1) {
                grepCommand.append("|");
            }
        }
        grepCommand.append("'");

        // The inner udevadm call turns the device node into its sysfs path. The outer call lists
        // the attributes of that device and of its parent devices, which is where the USB ids
        // appear.
        f.write("result=$(udevadm info -a -p $(udevadm info -q path -n $word) | " + grepCommand.toString() + ");\n");
        f.write("if [ -n \"$result\" ]; then\n");
        f.write("echo \"$word\"\n");
        f.write("fi\n");
        f.write("done\n");
        f.flush();
        f.close();

        List<String> commands = new ArrayList<>();
        commands.add("sh");
        commands.add(WORKING_DIR + "/get-port.sh");
        return commands;
    }

    /**
     * Writes a bash script that takes the USB device listing from system_profiler once. For each
     * /dev/tty.usb* port, it prints the port and exits 0 if any configured id appears in that
     * listing. It exits 1, with a message on stderr, when nothing matches.
     */
    private List<String> getMacScript(List<String> deviceInstances) throws IOException {
        sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " :  getPortNo() :: Mac OS detected\n");

        FileWriter f = new FileWriter(WORKING_DIR + "/get-port.sh", false);
        f.write("#!/bin/bash\n\n");
        f.write("info=$(system_profiler SPUSBDataType)\n");
        f.write("for port in /dev/tty.usb*; do\n");

        // All non-empty vendor and product ids from every instance are joined into one
        // case-insensitive alternation, such as "1a2b|3c4d". Because the test reads the same
        // listing for each port, its outcome does not vary between ports, so the first
        // /dev/tty.usb* port is printed whenever any id matches. If no ids were found the pattern
        // is empty, and grep then matches any input.
        StringBuilder grepPattern = new StringBuilder();
        for (String deviceInstance : deviceInstances) {
            DeviceIdentifier deviceIdentifier = extractVidPid(deviceInstance);
            if (!deviceIdentifier.vid.isEmpty()) {
                if (grepPattern.length() > 0) {
                    grepPattern.append("|");
                }
                grepPattern.append(deviceIdentifier.vid.toLowerCase());
            }
            if (!deviceIdentifier.pid.isEmpty()) {
                if (grepPattern.length() > 0) {
                    grepPattern.append("|");
                }
                grepPattern.append(deviceIdentifier.pid.toLowerCase());
            }
        }

        // The grep reads the system_profiler output kept in $info.
        f.write("if echo \"$info\" | grep -iE '" + grepPattern + "' >/dev/null 2>&1; then\n");
        f.write("echo \"$port\"\n");
        f.write("exit 0\n");
        f.write("fi\n");
        f.write("done\n\n");
        f.write("echo 'No matching USB device found' >&2\n");
        f.write("exit 1\n");
        f.flush();
        f.close();

        // Make the script executable
        File scriptFile = new File(WORKING_DIR + "/get-port.sh");
        // Marks the script executable. The command below runs it through /bin/bash anyway, so this
        // is not what makes it run.
        scriptFile.setExecutable(true);

        List<String> commands = new ArrayList<>();
        commands.add("/bin/bash");
        commands.add(WORKING_DIR + "/get-port.sh");
        return commands;
    }

    /**
     * Builds a wmic query for the Caption of every Plug and Play entity whose PNPDeviceId matches
     * any configured instance. Each instance is used as a LIKE pattern as it stands, so '%'
     * wildcards in the configuration carry through.
     */
    private List<String> getWindowScript(List<String> deviceInstances) {
        sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " :  getPortNo() :: Windows OS detected\n");

        // Two instances A and B give: PNPDeviceId like 'A' OR PNPDeviceId like 'B'.
        StringBuilder whereClause = new StringBuilder("PNPDeviceId like ");
        for (int i = 0; i < deviceInstances.size(); i++) {
            whereClause.append("'").append(deviceInstances.get(i)).append("'");
            if (i < deviceInstances.size() - 1) {
                whereClause.append(" OR PNPDeviceId like ");
            }
        }

        List<String> commands = new ArrayList<>();
        commands.add("wmic");
        commands.add("path");
        commands.add("Win32_PnPEntity");
        commands.add("where");
        commands.add(whereClause.toString());
        commands.add("GET");
        commands.add("Caption");
        return commands;
    }

    /**
     * The id is the timestamp's decimal text, so two requests built with the same timestamp value
     * get the same id, and replies to them cannot be told apart.
     */
    private static String GetUniqueTransactionId(long dateTime)
    {
        return String.valueOf(dateTime);
    }

    /**
     * Sends one framed request and waits up to readWriteTimeout for the reply that belongs to it.
     * It returns that reply as a DeviceResponse, or null if none arrives in time. It throws
     * DeviceNotAvailable when no port can be opened. Parse errors in a reply are not caught here
     * and reach the caller.
     */
    private DeviceResponse ReadWriteOnTerminal(String portName, int baudRate, int parity, int dataBits, int stopBits, int debugMode,
            String requestId, String orderId, String Request) throws Exception
    {
        DeviceResponse deviceResponse = null;

        String response = "";

        SerialPort sp = null;
        try
        {
            sp = connect(portName, baudRate, parity, dataBits, stopBits, debugMode);
            if (sp != null)
            {
                // Request is prefixed with its length as four digits
                String reqData_length = String.format("%04d", Request.length());
                // For a 57-character request the prefix is "0057", so the device receives "0057"
                // followed by the request.
                Request = reqData_length + Request;

                ClearBuffers(sp);
                sp.writeString(Request);
                sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " : ReadWriteOnTerminal() :: Request Send To Device : " + Request + "\n");
                long size = 0;
                long startTime = Utils.DateTimeNow();
                // The loop polls the input buffer without pausing. It ends only on a matching
                // reply, an exception, or when the timeout elapses.
                while (Utils.DateTimeNow() - startTime < readWriteTimeout)
                {
                    // Each pass acts only when bytes are waiting. Otherwise it just checks the
                    // clock again.
                    int datalength = sp.getInputBufferBytesCount();
                    if (datalength > 0)
                    {
                        sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " :: BytesToRead in Input Buffer : " + datalength + "\n");

                        if (response.length() >= size)
                        {
                            // The reply uses the same framing as the request. The first four bytes
                            // are a decimal length, read when no body is being collected: at the
                            // start, or after a complete body that did not belong to this request.
                            response = "";
                            byte[] inputbufferforSize = sp.readBytes(4);
                            size = Long.parseLong(new String(inputbufferforSize));
                            sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " :: Size of Response from Device : " + size + "\n");
                        }

                        if (response.length() < size) // Checking to avoiding repeating read same data again and again
                        {
                            // Only up to the declared size is taken, so the next reply's bytes
                            // stay buffered for its own header.
                            response += sp.readString((int) Math.min(size - response.length(), sp.getInputBufferBytesCount()));
                            sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " :: Response from Device : " + response + "\n");
                        }

                        // While the body is incomplete, the loop goes back to wait for more bytes.
                        // A partial body is never parsed.
                        if ((size - response.length()) > 0)
                        {
                            sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " :: Remaining length of Data to be Read : " + (size - response.length()) + "\n");
                            continue;
                        }
                        else // if size of response read from Port == size of response mentioned in response
                        {
                            // Only complete bodies that mention requestId are parsed. Any other
                            // complete body is dropped when the next reply's header is read.
                            if (response != null && response.contains("requestId"))
                            {
                                // A body that mentions requestId must still parse as JSON with
                                // data, requestId, checksum and command fields. Otherwise get
                                // returns null or parsing fails, and the exception ends the
                                // exchange.
                                JsonObject jObject = GSON_SINGLETON.fromJson(response, JsonObject.class);
                                JsonObject data = jObject.get("data").getAsJsonObject();
                                String reqId = jObject.get("requestId").getAsString();
                                String checksum = jObject.get("checksum").getAsString();
                                String command = jObject.get("command").getAsString();
                                // With an order id, the reply must echo both the request id and
                                // the same data.orderId. Without one, as in ConnectionCheck, the
                                // request id alone decides.
                                if (orderId != null && !orderId.isEmpty())
                                {
                                    if ((requestId.equals(reqId)) && (orderId.equals(data.get("orderId").getAsString())))
                                    {
                                        // The DeviceResponse carries the data object re-serialized
                                        // as text, with the request id sent rather than the one
                                        // read.
                                        deviceResponse = new DeviceResponse(checksum, data.toString(), command, requestId);
                                        break;
                                    }
                                    else
                                    {
                                        continue; // response does not belong to it.
                                    }
                                }
                                else
                                {
                                    if (requestId.equals(reqId))
                                    {
                                        deviceResponse = new DeviceResponse(checksum, data.toString(), command, requestId);
                                        break;
                                    }
                                    else
                                    {
                                        continue; // response does not belong to it.
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " :  ReadWriteOnTerminal() :: serialPort is null, returning Error response from here\n");
                // The error type's name becomes the exception message, so callers return an
                // ErrorResponse built from it.
                throw new Exception(Constants.ErrorType.DeviceNotAvailable.toString());
            }
        }
        finally
        {
            // Runs on every exit: it empties the port buffers, flushes the log, and closes the
            // port. Each call therefore starts with a fresh connection.
            ClearBuffers(sp);
            addLog("ReadWriteOnTerminal()", sb.toString(), debugMode);
            if (sp != null)
                disconnect(sp, debugMode);
        }

        // Null when the timeout passed without a matching complete reply.
        return deviceResponse;
    }
}
