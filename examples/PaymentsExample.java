// The library's example: one order through ConnectionCheck, Sale, Status, PrintReceipt and Void.
// Run: java -cp "target/classes:target/dependency/*" examples/PaymentsExample.java PORT MERCHANT_ID ORDER_ID AMOUNT

import paytm.edc.ecr.Payments;

public class PaymentsExample {

    public static void main(String[] args) {
        String port = args[0];
        String merchantId = args[1];
        String orderId = args[2];
        String amount = args[3];
        Payments payments = new Payments();
        // The last argument is the debug mode: 0 writes nothing, while 1 appends each call's final
        // response to logger.txt.
        System.out.println("ConnectionCheck: " + payments.ConnectionCheck(port, 115200, 0, 8, 1, 0));
        System.out.println("Sale: " + payments.Sale(port, 115200, 0, 8, 1, 0, merchantId, orderId, "CARD", amount, "", "", "", "", ""));
        System.out.println("Status: " + payments.Status(port, 115200, 0, 8, 1, 0, merchantId, orderId));
        System.out.println("PrintReceipt: " + payments.PrintReceipt(port, 115200, 0, 8, 1, 0, merchantId, orderId));
        // Void runs last because once the order is voided, Status answers 302 for it.
        System.out.println("Void: " + payments.Void(port, 115200, 0, 8, 1, 0, merchantId, orderId));
    }
}
