/*
 * Builds the void command. process wraps merchantId and orderId in a VoidRequestData, serializes
 * and hashes it. RequestData returns the JSON of a VoidRequest tagged void_transaction holding
 * payload, checksum and requestId.
 */
package paytm.edc.ecr;

import static paytm.edc.ecr.ActivityFlowsCommonMethods.ComputeSHA256;
import static paytm.edc.ecr.ActivityFlowsCommonMethods.ConvertToJson;
import static paytm.edc.ecr.Payments.sb;

class VoidActivityFlow {

    VoidRequestData voidData = null;

    String process(String merchantId, String orderId, String requestId, int debugMode) {
        try {
            sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " : process() :: method just called\n");
            voidData = new VoidRequestData(merchantId, orderId);

            String JsonReqData = ConvertToJson(voidData);
            // The checksum is computed from the payload's standalone JSON, not from the final
            // request string.
            String reqdataCheckSum = ComputeSHA256(JsonReqData);
            String ReqData = RequestData(voidData, reqdataCheckSum, requestId);
            if(ReqData == null)
                return "";
            else
                return ReqData;
        }
        finally {
            // Runs even when a step throws, so addLog always receives the shared log with
            // debugMode.
            Payments.addLog("process", sb.toString(), debugMode);
        }
    }

    private String RequestData(VoidRequestData reqData, String reqDataCheckSum, String requestId) {
        VoidRequest request = new VoidRequest(Constants.Command.void_transaction, reqData, reqDataCheckSum, requestId);
        String requestData = ConvertToJson(request);
        sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " : RequestData(): " + requestData + "\n");
        return requestData;
    }
}
