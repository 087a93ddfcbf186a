/*
 * Builds the status-query command. process wraps merchantId and orderId in a StatusRequestData,
 * serializes and hashes it. RequestData then returns the JSON of a StatusRequest tagged
 * status_query carrying payload, checksum and requestId.
 */
package paytm.edc.ecr;

import static paytm.edc.ecr.ActivityFlowsCommonMethods.ComputeSHA256;
import static paytm.edc.ecr.ActivityFlowsCommonMethods.ConvertToJson;
import static paytm.edc.ecr.Payments.sb;

class StatusActivityFlow {

    StatusRequestData statusData = null;

    String process(String merchantId, String orderId, String requestId, int debugMode) {
        try {
            sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " : process() :: method just called\n");
            statusData = new StatusRequestData(merchantId, orderId);

            String JsonReqData = ConvertToJson(statusData);
            // The hash is taken over the payload JSON alone, before wrapping.
            String reqdataCheckSum = ComputeSHA256(JsonReqData);
            String ReqData = RequestData(statusData, reqdataCheckSum, requestId);
            if(ReqData == null)
                return "";
            else
                return ReqData;
        }
        finally {
            // Runs on every exit, passing the shared log and debugMode to addLog.
            Payments.addLog("process", sb.toString(), debugMode);
        }
    }

    private String RequestData(StatusRequestData reqData, String reqDataCheckSum, String requestId) {
        StatusRequest request = new StatusRequest(Constants.Command.status_query, reqData, reqDataCheckSum, requestId);
        String requestData = ConvertToJson(request);
        sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " : RequestData(): " + requestData + "\n");
        return requestData;
    }
}
