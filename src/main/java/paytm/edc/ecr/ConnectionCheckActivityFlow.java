/*
 * Builds the connection-check command. process returns the JSON of a ConnectionCheckRequest
 * holding only the command and requestId, and logs through addLog on exit.
 */
package paytm.edc.ecr;

import static paytm.edc.ecr.ActivityFlowsCommonMethods.ConvertToJson;
import static paytm.edc.ecr.Payments.sb;

class ConnectionCheckActivityFlow {

    String process(String requestId, int debugMode){
        try {
            sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " : process() :: method just called\n");

            String ReqData = RequestData(requestId);
            if(ReqData == null)
                return "";
            else
                return ReqData;
        }
        finally {
            Payments.addLog("process", sb.toString(), debugMode);
        }
    }

    private String RequestData(String requestId) {
        // Unlike the other flows, there is no payload here and so no checksum.
        ConnectionCheckRequest request = new ConnectionCheckRequest(Constants.Command.connection_check, requestId);
        String requestData = ConvertToJson(request);
        sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " : RequestData(): " + requestData + "\n");
        return requestData;
    }
}
