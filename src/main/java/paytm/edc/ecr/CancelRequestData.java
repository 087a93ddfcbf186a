package paytm.edc.ecr;

/**
 * Data of the cancel request; field names are the JSON keys sent to the device.
 */
class CancelRequestData implements KeepFieldNames{

    private String merchantId;
    private String orderId;

    /**
     * Both values are fixed here, so a checksum made from them stays valid.
     */
    CancelRequestData(String MerchantId, String OrderId){
        this.merchantId = MerchantId;
        this.orderId = OrderId;
    }
}
