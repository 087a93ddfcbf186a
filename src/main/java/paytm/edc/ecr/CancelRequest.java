package paytm.edc.ecr;

/**
 * Envelope of the cancel request; field names are the JSON keys sent to the device.
 */
class CancelRequest implements KeepFieldNames{

    private Constants.Command command;
    private CancelRequestData data;
    private String checksum;
    private String requestId;

    /**
     * The envelope has no setters, so the checksum must be worked out from Data before this call.
     */
    CancelRequest(Constants.Command Command, CancelRequestData Data, String Checksum, String RequestId){
        this.command = Command;
        this.data = Data;
        this.checksum = Checksum;
        this.requestId = RequestId;
    }
}
