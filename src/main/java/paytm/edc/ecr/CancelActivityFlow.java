/*
 * Builds the cancel command for the device. process wraps merchantId and orderId in a
 * CancelRequestData, serializes and hashes it. RequestData then wraps payload, checksum and
 * requestId in a CancelRequest tagged cancel_transaction and returns that JSON.
 */
package paytm.edc.ecr;

import static paytm.edc.ecr.ActivityFlowsCommonMethods.ComputeSHA256;
import static paytm.edc.ecr.ActivityFlowsCommonMethods.ConvertToJson;
import static paytm.edc.ecr.Payments.sb;

class CancelActivityFlow {

    /**
     * Holds the payload from the latest process call.
     */
    CancelRequestData cancelData = null;

    String process(String merchantId, String orderId, String requestId, int debugMode) {
        try {
            sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " : process() :: method just called\n");
            cancelData = new CancelRequestData(merchantId, orderId);

            String JsonReqData = ConvertToJson(cancelData);
            // The checksum covers only the standalone payload JSON, computed before it is wrapped
            // in the outer request.
            String reqdataCheckSum = ComputeSHA256(JsonReqData);
            String ReqData = RequestData(cancelData, reqdataCheckSum, requestId);
            if(ReqData == null)
                return "";
            else
                return ReqData;
        }
        finally {
            // Runs even if serialization throws, so the shared log reaches addLog with debugMode
            // on every call.
            Payments.addLog("process", sb.toString(), debugMode);
        }
    }

    private String RequestData(CancelRequestData reqData, String reqDataCheckSum, String requestId) {
        CancelRequest request = new CancelRequest(Constants.Command.cancel_transaction, reqData, reqDataCheckSum, requestId);
        String requestData = ConvertToJson(request);
        sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " : RequestData(): " + requestData + "\n");
        return requestData;
    }
}
