package paytm.edc.ecr;

/**
 * Envelope of the status query request; field names are the JSON keys sent to the device.
 */
class StatusRequest implements KeepFieldNames{

    private Constants.Command command;
    private StatusRequestData data;
    private String checksum;
    private String requestId;

    /**
     * Nothing changes the envelope later, so Checksum has to be worked out from Data before this
     * call.
     */
    StatusRequest(Constants.Command Command, StatusRequestData Data, String Checksum, String RequestId){
        this.command = Command;
        this.data = Data;
        this.checksum = Checksum;
        this.requestId = RequestId;
    }
}
