package paytm.edc.ecr;

/**
 * Data of the print receipt request; field names are the JSON keys sent to the device.
 */
class PrintReceiptRequestData implements KeepFieldNames{

    private String merchantId;
    private String orderId;

    /**
     * With no setters, a checksum made from this object stays valid.
     */
    PrintReceiptRequestData(String MerchantId, String OrderId){
        this.merchantId = MerchantId;
        this.orderId = OrderId;
    }
}
