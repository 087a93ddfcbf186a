package paytm.edc.ecr;

/**
 * Envelope of the sale request; field names are the JSON keys sent to the device.
 */
class SaleRequest implements KeepFieldNames{

    private Constants.Command command;
    private SaleRequestData data;
    private String checksum;
    private String requestId;

    /**
     * The envelope is fixed once built, so Checksum must already match Data when it is passed in.
     */
    SaleRequest(Constants.Command Command, SaleRequestData Data, String Checksum, String RequestId){
        this.command = Command;
        this.data = Data;
        this.checksum = Checksum;
        this.requestId = RequestId;
    }
}
