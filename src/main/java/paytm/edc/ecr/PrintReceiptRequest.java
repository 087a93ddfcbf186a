package paytm.edc.ecr;

/**
 * Envelope of the print receipt request; field names are the JSON keys sent to the device.
 */
class PrintReceiptRequest implements KeepFieldNames{

    private Constants.Command command;
    private PrintReceiptRequestData data;
    private String checksum;
    private String requestId;

    /**
     * Nothing can change the envelope afterwards, so Checksum has to be computed from Data before
     * construction.
     */
    PrintReceiptRequest(Constants.Command Command, PrintReceiptRequestData Data, String Checksum, String RequestId){
        this.command = Command;
        this.data = Data;
        this.checksum = Checksum;
        this.requestId = RequestId;
    }
}
