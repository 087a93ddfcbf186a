/*
 * Builds the sale command for the device. process packs the sale fields into a SaleRequestData,
 * serializes and hashes it. RequestData wraps payload, checksum and requestId in a SaleRequest
 * tagged process_transaction and returns its JSON.
 */
package paytm.edc.ecr;

import static paytm.edc.ecr.ActivityFlowsCommonMethods.ComputeSHA256;
import static paytm.edc.ecr.ActivityFlowsCommonMethods.ConvertToJson;
import static paytm.edc.ecr.Payments.sb;

class SaleActivityFlow {

    SaleRequestData saleData = null;

    String process(String merchantId, String orderId, String paymentMode, String amount, String subWalletInfo, String requestId, int debugMode, String extendInfo, String printInfo, String gstInformation, String cardReadMode) {
        try {
            sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " : process() :: method just called\n");
            // process receives requestId and debugMode before extendInfo, but the constructor
            // takes subWalletInfo directly followed by extendInfo, printInfo, gstInformation and
            // cardReadMode, so the arguments are reordered here.
            saleData = new SaleRequestData(merchantId, orderId, paymentMode, amount, subWalletInfo, extendInfo, printInfo, gstInformation, cardReadMode);

            String JsonReqData = ConvertToJson(saleData);
            String reqdataCheckSum = ComputeSHA256(JsonReqData);
            String ReqData = RequestData(saleData, reqdataCheckSum, requestId);
            if(ReqData == null)
                return "";
            else
                return ReqData;
        }
        finally{
            // Always runs, logging under the key "process()", not "process" as the other flows do.
            Payments.addLog("process()", sb.toString(), debugMode);
        }
    }

    private String RequestData(SaleRequestData reqData, String reqDataCheckSum, String requestId) {
        SaleRequest request = new SaleRequest(Constants.Command.process_transaction, reqData, reqDataCheckSum, requestId);
        String requestData = ConvertToJson(request);
        sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " : RequestData(): " + requestData + "\n");
        return requestData;
    }
}
