package paytm.edc.ecr;

/**
 * Envelope of the void request; field names are the JSON keys sent to the device.
 */
class VoidRequest implements KeepFieldNames{

    private Constants.Command command;
    private VoidRequestData data;
    private String checksum;
    private String requestId;

    /**
     * The envelope is fixed once built, so Checksum must already match Data when it is passed in.
     */
    VoidRequest(Constants.Command Command, VoidRequestData Data, String Checksum, String RequestId){
        this.command = Command;
        this.data = Data;
        this.checksum = Checksum;
        this.requestId = RequestId;
    }
}
