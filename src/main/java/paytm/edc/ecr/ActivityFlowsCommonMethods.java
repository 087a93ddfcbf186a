/*
 * Shared helpers for the request flows and the response path. Each flow serializes its payload
 * with ConvertToJson and hashes that text with ComputeSHA256. ParseRespData checks a device
 * reply's data against its checksum through VerifySHA256 and returns either the data or a
 * serialized ErrorResponse. Each method appends a timestamped line to the shared buffer
 * Payments.sb.
 */
package paytm.edc.ecr;

import static paytm.edc.ecr.Payments.sb;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class ActivityFlowsCommonMethods {

    static <T> String ConvertToJson(T reqData) {
        String reqDataStr = Payments.GSON_SINGLETON.toJson(reqData);
        sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " : ConvertToJson(): " + reqDataStr + "\n");
        return reqDataStr;
    }

    static String ComputeSHA256(String reqData) {
        byte[] inputBytes = reqData.getBytes();
        MessageDigest md = null;
        try{
            md = MessageDigest.getInstance("SHA-256");
        }catch(NoSuchAlgorithmException e){
            e.printStackTrace();
            // If SHA-256 is unavailable, the method returns an empty string instead of throwing.
            return "";
        }


        byte[] checksumBytes = md.digest(inputBytes);
        // Signum 1 reads the 32 digest bytes as a non-negative number, so toString(16) prints no
        // sign but drops leading zero digits.
        BigInteger number = new BigInteger(1, checksumBytes);
        StringBuilder hexString = new StringBuilder(number.toString(16));

        // Pad with leading zeros since checksum is 64 in length
        while (hexString.length() < 64){
            // For example, a digest whose first byte is 0x0A prints as 63 digits starting with
            // 'a', so one '0' is inserted to get back to 64.
            hexString.insert(0, '0');
        }

        String computedSHA = hexString.toString().replace("-","").toUpperCase();
        sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " : ComputeSHA256(): " + computedSHA);
        return computedSHA;
    }

    private static boolean VerifySHA256(String jsonRespData, String DeviceChecksum)
    {
        String checksum = ComputeSHA256(jsonRespData).toUpperCase();
        // The match is exact and case-sensitive, so the device checksum must be uppercase hex to
        // pass.
        if(checksum.equals(DeviceChecksum)) {
            sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " : VerifySHA256(): Checksum Validated : returning true \n");
            return true;
        }
        else {
            sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " : VerifySHA256(): Invalid Checksum : returning false \n");
            return false;
        }
    }

    static String ParseRespData(DeviceResponse respData) {
        // A null response is reported as a Timeout error, code 1101.
        if(respData != null) {
            if( VerifySHA256(respData.data, respData.checksum)){
                sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " : ParseRespData()" + respData.data + "\n");
                return respData.data;
            }
            else {
                // A mismatch gives an InvalidChecksum error, code 1102, so callers get a JSON
                // string on every path.
                ErrorResponse errResp = new ErrorResponse(Constants.ErrorType.InvalidChecksum.toString());
                sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " : ParseRespData()" + errResp.toString() + "\n");
                return errResp.toString();
            }
        } else {
            ErrorResponse errResp = new ErrorResponse(Constants.ErrorType.Timeout.toString());
            sb.append(Utils.DateTimeNowToString("yyyyMMMddHHmmss") + " : ParseRespData()" + errResp.toString() + "\n");
            return errResp.toString();
        }
    }
}
