package paytm.edc.ecr;

/**
 * Each operation takes port, baud rate and status-query timeout and retry settings, and returns a
 * string result.
 */
interface IPayments {

    String Sale(String merchantId, int port1Index, int baudRate, int statusQueryTimeout, int statusQueryRetry, int internalAppDebugMode, String orderId, String paymentMode, String amount, String subWalletInfo, String operationTypes, String extendInfo, String printInfo, String gstInformation, String cardReadMode);

    String Void(String merchantId, int port1Index, int baudRate, int statusQueryTimeout, int statusQueryRetry, int internalAppDebugMode, String orderId, String operationTypes);

    String Cancel(String merchantId, int port1Index, int baudRate, int statusQueryTimeout, int statusQueryRetry, int internalAppDebugMode, String orderId, String operationTypes);

    String Status(String merchantId, int port1Index, int baudRate, int statusQueryTimeout, int statusQueryRetry, int internalAppDebugMode, String orderId, String operationTypes);

    String ConnectionCheck(String merchantId, int port1Index, int baudRate, int statusQueryTimeout, int statusQueryRetry, int internalAppDebugMode);

    String PrintReceipt(String merchantId, int port1Index, int baudRate, int statusQueryTimeout, int statusQueryRetry, int internalAppDebugMode, String orderId, String operationTypes);
}
