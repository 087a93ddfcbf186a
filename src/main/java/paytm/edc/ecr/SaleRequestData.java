/*
 * Payload of a sale request, serialized by SaleActivityFlow and hashed for the request checksum.
 * Merchant, order, payment mode, amount and card read mode are stored as given, even when null or
 * empty. The four optional text fields are kept only when non-empty.
 */
package paytm.edc.ecr;

class SaleRequestData implements KeepFieldNames{

    private String merchantId;
    private String orderId;
    private String paymentMode;
    /**
     * Kept as a string and passed through unchanged, with no format check here.
     */
    private String amount;
    private String subWalletInfo;
    private String extendInfo;
    private String printInfo;
    private String gstInformation;
    private String cardReadMode;

    SaleRequestData(String MerchantId, String OrderId, String PaymentMode, String Amount, String SubWalletInfo, String extendInfo, String printInfo, String gstInformation, String CardReadMode){
        this.merchantId = MerchantId;
        this.orderId = OrderId;
        this.paymentMode = PaymentMode;
        this.amount = Amount;
        this.cardReadMode = CardReadMode;
        // Null and empty both leave subWalletInfo null, so the serialized payload and its checksum
        // cannot tell them apart. The same holds for extendInfo, printInfo and gstInformation
        // below.
        if(SubWalletInfo != null && !SubWalletInfo.isEmpty())
            this.subWalletInfo = SubWalletInfo;

        if(extendInfo != null && !extendInfo.isEmpty())
            this.extendInfo = extendInfo;

        if(printInfo != null && !printInfo.isEmpty()){
            this.printInfo = printInfo;
        }
        if(gstInformation != null && !gstInformation.isEmpty())
        {
            this.gstInformation = gstInformation;
        }

    }

    public String getMerchantId() { return merchantId; }
    public void setMerchantId(String merchantId) { this.merchantId = merchantId; }

    public String getOrderId() { return orderId; }
    public void setOrderId(String OrderId) { this.orderId = OrderId; }

    public String getPaymentMode() {
        return paymentMode;
    }
    public void setPaymentMode(String PaymentMode) { this.paymentMode = PaymentMode; }

    public String getAmount() {
        return amount;
    }
    public void setAmount(String Amount) {this.amount = Amount; }

    /**
     * The four optional fields have getters but no setters, so only the constructor sets them.
     */
    public String getSubWalletInfo(){ return subWalletInfo; }

    public String getExtendInfo(){ return extendInfo; }

    public String getPrintInfo(){ return printInfo; }

    public String getGstInformation(){ return gstInformation; }

    public String getCardReadMode(){ return cardReadMode; }
    public void setCardReadMode(String CardReadMode) { this.cardReadMode = CardReadMode; }
}
