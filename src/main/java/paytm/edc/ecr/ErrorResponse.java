/*
 * Error result handed back as JSON. The constructor picks a status code and message from an
 * ErrorType name, and toString serializes the object with the shared serializer, which is what
 * ParseRespData returns.
 */
package paytm.edc.ecr;

class ErrorResponse{

    public String statusType;
    public String statusCode;
    public String statusMessage;

    ErrorResponse(String statusMsg) {
        // statusMsg is compared with enum names, so it must be non-null. For example, "Timeout"
        // gives code "1101" and message "Timeout".
        if(statusMsg.equals(Constants.ErrorType.Timeout.toString()) ) {
            statusCode = "" + Constants.ErrorType.Timeout.getIntVal();
            statusMessage = "Timeout";
        }
        else if(statusMsg.equals(Constants.ErrorType.InvalidChecksum.toString()) ) {
            statusCode = "" + Constants.ErrorType.InvalidChecksum.getIntVal();
            statusMessage = "Checksum Validation";
        }
        else if(statusMsg.equals(Constants.ErrorType.DeviceNotAvailable.toString()) ) {
            statusCode = "" + Constants.ErrorType.DeviceNotAvailable.getIntVal();
            statusMessage = "Device is not available";
        }
        else
        {
            // Any other text becomes code 1103, with the text itself as the message.
            statusCode = "" + Constants.ErrorType.GenericError.getIntVal();
            statusMessage = statusMsg;
        }
    }

    @Override
    public String toString() {
        return Payments.GSON_SINGLETON.toJson(this);
    }

    public String getStatusType() {
        // Returns "Error" whatever setStatusType stored, and the constructor never sets the field.
        return "Error";
    }

    public void setStatusType(String statusType) {
        this.statusType = statusType;
    }

    public String getStatusCode() {
        return this.statusCode;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusMessage() {
        return this.statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

}
