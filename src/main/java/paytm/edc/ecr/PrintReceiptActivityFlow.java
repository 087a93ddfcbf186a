/*
 * Builds the print-receipt command. process puts merchantId and orderId into a
 * PrintReceiptRequestData, serializes it and hashes that JSON. RequestData wraps payload, checksum
 * and requestId in a PrintReceiptRequest tagged print_receipt and returns its JSON.
 */
package paytm.edc.ecr;

import static paytm.edc.ecr.ActivityFlowsCommonMethods.ComputeSHA256;
import static paytm.edc.ecr.ActivityFlowsCommonMethods.ConvertToJson;
import static paytm.edc.ecr.Payments.sb;

class PrintReceiptActivityFlow {

    PrintReceiptRequestData printReqData = null;

    String process(String merchantId, String orderId, String requestId, int debugMode) {
        try {
            sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " : process() :: method just called\n");
            printReqData = new PrintReceiptRequestData(merchantId, orderId);

            String JsonReqData = ConvertToJson(printReqData);
            // Only the payload's own JSON is hashed, not the wrapper built next.
            String reqdataCheckSum = ComputeSHA256(JsonReqData);
            String ReqData = RequestData(printReqData, reqdataCheckSum, requestId);
            if(ReqData == null)
                return "";
            else
                return ReqData;
        }
        finally {
            // In a finally block, so the accumulated log is handed to addLog with debugMode even
            // when a step throws.
            Payments.addLog("process", sb.toString(), debugMode);
        }
    }

    private String RequestData(PrintReceiptRequestData reqData, String reqDataCheckSum, String requestId) {
        PrintReceiptRequest request = new PrintReceiptRequest(Constants.Command.print_receipt, reqData, reqDataCheckSum, requestId);
        String requestData = ConvertToJson(request);
        sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " : RequestData(): " + requestData + "\n");
        return requestData;
    }
}
