package paytm.edc.ecr;

/**
 * Data of the void request; field names are the JSON keys sent to the device.
 */
class VoidRequestData implements KeepFieldNames{

    private String merchantId;
    private String orderId;

    /**
     * With no setters, a checksum made from this object stays valid.
     */
    VoidRequestData(String MerchantId, String OrderId){
        this.merchantId = MerchantId;
        this.orderId = OrderId;
    }
}
