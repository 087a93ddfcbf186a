package paytm.edc.ecr;

/**
 * Each operation takes the port name, baud rate, parity, data bits, stop bits and debug mode, and
 * returns a string result.
 */
interface IPayments {

    String Sale(String portName, int baudRate, int parity, int dataBits, int stopBits, int debugMode, String merchantId, String orderId, String paymentMode, String amount, String subWalletInfo, String extendInfo, String printInfo, String gstInformation, String cardReadMode);

    String Void(String portName, int baudRate, int parity, int dataBits, int stopBits, int debugMode, String merchantId, String orderId);

    String Cancel(String portName, int baudRate, int parity, int dataBits, int stopBits, int debugMode, String merchantId, String orderId);

    String Status(String portName, int baudRate, int parity, int dataBits, int stopBits, int debugMode, String merchantId, String orderId);

    String ConnectionCheck(String portName, int baudRate, int parity, int dataBits, int stopBits, int debugMode);

    String PrintReceipt(String portName, int baudRate, int parity, int dataBits, int stopBits, int debugMode, String merchantId, String orderId);
}
