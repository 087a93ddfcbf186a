// Stand-in for the card terminal (EDC), which these machines lack; it is not the terminal's own
// software. It answers the library's framed JSON requests on the terminal's end of a serial line
// (one end of a socat pty pair), keeps its orders in memory by orderId, and lets the customer
// "pay" a pending sale PAY_AFTER_SECONDS after the sale reached it.
// Run: java -cp "<gson and jssc jars>" stubs/EdcTerminal.java PORT [PAY_AFTER_SECONDS]

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import jssc.SerialPort;

public class EdcTerminal {

    static class Order {
        String merchantId;
        String amount;
        String state = "pending";
        long since = System.currentTimeMillis();
    }

    static final Map<String, Order> orders = new HashMap<>();
    static long payAfterMillis;

    public static void main(String[] args) throws Exception {
        payAfterMillis = args.length > 1 ? Long.parseLong(args[1]) * 1000 : 0;
        SerialPort port = new SerialPort(args[0]);
        port.openPort();
        port.setParams(115200, 8, 1, 0);
        System.out.println("EdcTerminal: listening on " + args[0]);
        while (true) {
            int length = Integer.parseInt(new String(port.readBytes(4), StandardCharsets.UTF_8));
            String request = new String(port.readBytes(length), StandardCharsets.UTF_8);
            String reply = answer(JsonParser.parseString(request).getAsJsonObject());
            port.writeString(String.format("%04d", reply.length()) + reply);
        }
    }

    static String answer(JsonObject request) throws Exception {
        String command = request.get("command").getAsString();
        JsonObject data = request.has("data") ? request.getAsJsonObject("data") : null;
        String orderId = data != null && data.has("orderId") ? data.get("orderId").getAsString() : null;
        Order order = orderId == null ? null : orders.get(orderId);
        if (order != null && order.state.equals("pending") && System.currentTimeMillis() - order.since >= payAfterMillis) {
            order.state = "paid";
        }
        String amount = null;
        String[] status;
        String checksum = request.has("checksum") ? request.get("checksum").getAsString() : "";
        if (data != null && !sha256(data.toString()).equals(checksum)) {
            status = new String[] {"203", "Checksum mismatch"};
        } else if (command.equals("connection_check")) {
            status = new String[] {"000", "Terminal connected"};
        } else if (command.equals("process_transaction")) {
            amount = data.has("amount") ? data.get("amount").getAsString() : "";
            if (!amount.matches("0*[1-9][0-9]*")) {
                status = new String[] {"203", "Invalid amount"};
            } else if (order != null) {
                status = new String[] {"202", "Duplicate order"};
            } else {
                order = new Order();
                order.merchantId = data.has("merchantId") ? data.get("merchantId").getAsString() : "";
                order.amount = amount;
                orders.put(orderId, order);
                status = new String[] {"101", "Transaction initiated"};
            }
        } else if (!command.matches("status_query|cancel_transaction|void_transaction|print_receipt")) {
            status = new String[] {"203", "Unknown command"};
        } else if (order == null) {
            status = new String[] {"201", "Order not found"};
        } else if (command.equals("status_query")) {
            amount = order.amount;
            status = order.state.equals("pending") ? new String[] {"102", "Transaction pending"}
                    : order.state.equals("paid") ? new String[] {"000", "Transaction successful"}
                    : order.state.equals("cancelled") ? new String[] {"301", "Transaction cancelled"}
                    : new String[] {"302", "Transaction voided"};
        } else if (command.equals("cancel_transaction")) {
            status = order.state.equals("pending") ? new String[] {"000", "Transaction cancelled"} : new String[] {"203", "Cannot cancel"};
            if (order.state.equals("pending")) {
                order.state = "cancelled";
            }
        } else if (command.equals("void_transaction")) {
            status = order.state.equals("paid") ? new String[] {"000", "Transaction voided"} : new String[] {"203", "Cannot void"};
            if (order.state.equals("paid")) {
                order.state = "voided";
            }
        } else if (order.state.equals("paid") || order.state.equals("voided")) {
            System.out.println("RECEIPT merchant: " + order.merchantId + ", order: " + orderId + ", amount: " + order.amount + ", state: " + order.state);
            status = new String[] {"000", "Receipt printed"};
        } else {
            status = new String[] {"203", "Nothing to print"};
        }

        JsonObject replyData = new JsonObject();
        if (orderId != null) {
            replyData.addProperty("orderId", orderId);
        }
        replyData.addProperty("statusCode", status[0]);
        replyData.addProperty("statusMessage", status[1]);
        if (amount != null) {
            replyData.addProperty("amount", amount);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("command", command);
        reply.addProperty("requestId", request.has("requestId") ? request.get("requestId").getAsString() : "");
        reply.addProperty("checksum", sha256(replyData.toString()));
        reply.add("data", replyData);
        return reply.toString();
    }

    static String sha256(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%064X", new BigInteger(1, digest));
    }
}
