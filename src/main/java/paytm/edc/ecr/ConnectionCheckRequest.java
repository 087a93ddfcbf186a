package paytm.edc.ecr;

/**
 * Connection check envelope: no data and so no checksum; field names are the JSON keys sent to
 * the device.
 */
class ConnectionCheckRequest implements KeepFieldNames{

    private Constants.Command command;
    private String requestId;

    /**
     * A data field added here would also need a checksum, as in the other envelopes.
     */
    ConnectionCheckRequest(Constants.Command Command, String RequestId){
        this.command = Command;
        this.requestId = RequestId;
    }
}
