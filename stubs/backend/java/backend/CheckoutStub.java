// Stand-in for the backend's checkout (part of the reader API stand-in, see StubBackend): promo
// codes, wallet credits, enrolment validity, orders (pre-transactions) and the payment gateways'
// checkout and confirmation calls. Orders live in memory and stay unpaid: no gateway can take a
// payment on this host, so only a test marks an order paid (order(id).addProperty("status", "paid")).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import static backend.StubBackend.num;
import static backend.StubBackend.str;

public final class CheckoutStub {
    private final StubBackend backend;
    private final Map<String, JsonObject> orders = new HashMap<>();

    CheckoutStub(StubBackend backend) {
        this.backend = backend;
    }

    /** The order of that id as the backend keeps it, or null. */
    public synchronized JsonObject order(String orderId) {
        return orders.get(orderId);
    }

    void register(Map<String, Function<StubBackend.Request, StubBackend.Reply>> routes) {
        routes.put("GET /readerapi/new/checkout/coupon/best/get", this::bestCoupon);
        routes.put("POST /readerapi/new/checkout/promocodes/{code}/redeem", this::redeem);
        routes.put("GET /readerapi/transactions/credits/applicable/get", this::credits);
        routes.put("GET /readerapi/users/{user}/courses/{item}/validity", this::validity);
        routes.put("POST /readerapi/new/checkout/precheckout/init", this::preCheckout);
        routes.put("POST /readerapi/pretransactions", this::preCheckout);
        routes.put("POST /readerapi/{gateway}/{order}/checkout/init", this::gatewayCheckout);
        routes.put("GET /readerapi/paystack/{order}/request/get", this::payStackRequest);
        routes.put("POST /readerapi/payuza/checkout", this::payUzaCheckout);
        routes.put("GET /readerapi/{gateway}/pay/{order}", this::paymentPage);
        routes.put("POST /readerapi/{gateway}/checkout/final", this::gatewayFinal);
        routes.put("POST /readerapi/payuza/checkout/final", this::payUzaFinal);
        routes.put("POST /readerapi/payuza/checkout/cancel", req -> StubBackend.Reply.ok("Cancelled"));
        routes.put("POST /readerapi/google-play/{order}/checkout/final", this::playFinal);
    }

    // ---------------------------------------------------------------- prices

    /** The store item (course, package, video, e-book, test series or live session) or the membership of that id, or null. */
    private JsonObject item(JsonObject org, String id) {
        JsonObject item = null;
        for (String type : new String[] {"courses", "packages", "videos", "books", "assessments"})
            if (item == null) item = backend.item(org, type, id);
        if (item == null) item = backend.liveSessionById(org, id);
        if (item == null && org.has("membership") && str(org.getAsJsonObject("membership"), "_id").equals(id))
            item = org.getAsJsonObject("membership");
        return item;
    }

    /** The price of a product of the item: its variant's (pid) first plan, else the item's own price. */
    private static double price(JsonObject item, String pid) {
        for (JsonElement v : item.has("variants") ? item.getAsJsonArray("variants") : new JsonArray()) {
            JsonObject variant = v.getAsJsonObject();
            if (str(variant, "_id").equals(pid) && variant.has("validityVariants"))
                return num(variant.getAsJsonArray("validityVariants").get(0).getAsJsonObject(), "price");
        }
        return num(item, "price");
    }

    /**
     * What a subscription to the item's plan (its variant pid's, else its first) costs now, by the order screen's rule: a
     * recurring plan's price (nothing under a free trial) and its set-up fee; any other plan's price.
     */
    private static double dueNow(JsonObject item, String pid) {
        JsonObject variant = null;
        for (JsonElement v : item.has("variants") ? item.getAsJsonArray("variants") : new JsonArray())
            if (variant == null || str(v.getAsJsonObject(), "_id").equals(pid)) variant = v.getAsJsonObject();
        JsonObject plan = variant == null || !variant.has("validityVariants") ? null : variant.getAsJsonArray("validityVariants").get(0).getAsJsonObject();
        if (plan == null || !"RECURRING".equals(str(plan, "pricingPlanType"))) return price(item, pid);
        return (plan.has("freeTrial") && plan.get("freeTrial").getAsBoolean() ? 0 : price(item, pid)) + num(plan, "setupFee");
    }

    /**
     * The server's price of an order item as the app sends it (its JSON: _id, pid), due now for a subscription
     * (allowSub), or of a membership's plan; -1 when unknown.
     */
    private double price(JsonObject org, JsonObject orderItem, String plan, boolean subscription) {
        JsonObject item = item(org, str(orderItem, "_id"));
        if (item == null) return -1;
        if (item != org.get("membership")) return subscription ? dueNow(item, str(orderItem, "pid")) : price(item, str(orderItem, "pid"));
        for (JsonObject s : backend.list(item, "subscriptions"))
            if (str(s, "subscriptionRecurPeriod").equals(plan))
                return s.has("subscriptionDiscountedAmount") ? num(s, "subscriptionDiscountedAmount") : num(s, "subscriptionAmount");
        return -1;
    }

    // ---------------------------------------------------------------- promo codes

    private List<JsonObject> promoCodes(JsonObject org) {
        return backend.list(org, "promoCodes");
    }

    private JsonObject promoCode(JsonObject org, String code) {
        for (JsonObject p : promoCodes(org)) if (str(p, "code").equalsIgnoreCase(code)) return p;
        return null;
    }

    /** Why the code does not apply to this item at this amount; null when it applies. */
    private static String refusal(JsonObject promo, String itemId, double amount) {
        if (promo.has("validTill") && LocalDate.parse(str(promo, "validTill")).isBefore(LocalDate.now()))
            return "This promo code has expired";
        JsonArray courses = promo.has("courses") ? promo.getAsJsonArray("courses") : new JsonArray();
        if (!courses.isEmpty() && !courses.toString().contains("\"" + itemId + "\""))
            return "This promo code does not apply to this course";
        if (amount < num(promo, "minAmount"))
            return "This promo code needs an order of at least " + (long) num(promo, "minAmount");
        return null;
    }

    /** A percent code takes its share up to its cap, a flat one its value; never more than the amount. */
    private static double discount(JsonObject promo, double amount) {
        double off = "flat".equals(str(promo, "type")) ? num(promo, "value")
                : Math.min(amount * num(promo, "value") / 100, promo.has("maxDiscount") ? num(promo, "maxDiscount") : amount);
        return Math.round(Math.min(off, amount) * 100) / 100.0;
    }

    /** For each product of the course (its variants, or "p1"), the codes that apply and the best of them. */
    private StubBackend.Reply bestCoupon(StubBackend.Request req) {
        JsonObject org = backend.orgById(req.param("orgId"));
        JsonObject item = org == null ? null : item(org, req.param("courseId"));
        if (item == null) return StubBackend.Reply.message(404, "Course not found");
        JsonObject out = new JsonObject();
        JsonArray variants = item.has("variants") ? item.getAsJsonArray("variants") : new JsonArray();
        for (int i = 0; i < Math.max(1, variants.size()); i++) {
            String pid = variants.isEmpty() || !variants.get(i).getAsJsonObject().has("_id") ? "p1" : str(variants.get(i).getAsJsonObject(), "_id");
            double price = price(item, pid);
            JsonArray codes = new JsonArray();
            String best = null;
            double bestOff = 0;
            for (JsonObject promo : promoCodes(org)) {
                if (refusal(promo, str(item, "_id"), price) != null) continue;
                double off = discount(promo, price);
                JsonObject c = new JsonObject();
                c.addProperty("code", str(promo, "code"));
                c.addProperty("discountedAmount", price - off);
                c.addProperty("discountValue", num(promo, "value"));
                c.addProperty("maxDiscountValue", promo.has("maxDiscount") ? num(promo, "maxDiscount") : num(promo, "value"));
                codes.add(c);
                if (off > bestOff) {
                    bestOff = off;
                    best = str(promo, "code");
                }
            }
            JsonObject product = new JsonObject();
            product.addProperty("minOnePromoPresent", !codes.isEmpty());
            product.addProperty("bestPromoCode", best);
            product.add("applicablePromoCodes", codes);
            out.add(pid, product);
        }
        return StubBackend.Reply.json(200, out);
    }

    /** Checks a code against the order's item and amount: its discount, or why it does not apply. */
    private StubBackend.Reply redeem(StubBackend.Request req) {
        JsonObject org = backend.orgById(req.param("orgId"));
        JsonObject promo = org == null ? null : promoCode(org, req.param("code"));
        if (promo == null) return StubBackend.Reply.message(404, "Invalid promo code");
        JsonObject orderItem;
        double amount;
        try {
            orderItem = JsonParser.parseString(req.param("itemsData")).getAsJsonArray().get(0).getAsJsonObject();
            amount = Double.parseDouble(req.param("amount"));
        } catch (RuntimeException e) {
            return StubBackend.Reply.message(400, "itemsData and amount are required");
        }
        String refusal = refusal(promo, str(orderItem, "_id"), amount);
        JsonObject o = new JsonObject();
        o.addProperty("code", str(promo, "code"));
        o.addProperty("id", str(promo, "_id"));
        o.addProperty("valid", refusal == null);
        if (refusal == null) o.addProperty("discount", discount(promo, amount));
        else o.addProperty("message", refusal);
        return StubBackend.Reply.json(200, o);
    }

    // ---------------------------------------------------------------- wallet

    /** The credits the user may spend on this amount: the whole balance, up to the organisation's share of the amount. */
    private JsonObject wallet(JsonObject org, JsonObject user, double amount, String currency) {
        JsonObject settings = org.getAsJsonObject("settings").getAsJsonObject("walletSettings");
        double value = settings.getAsJsonObject("creditValue").has(currency) ? num(settings.getAsJsonObject("creditValue"), currency) : 0;
        double balance = num(user, "walletCredits");
        double cap = amount * (settings.has("maxPercentPerOrder") ? num(settings, "maxPercentPerOrder") : 100) / 100;
        double applicable = value <= 0 ? 0 : Math.floor(Math.min(balance * value, cap) / value);
        JsonObject o = new JsonObject();
        o.addProperty("walletBalance", balance);
        o.addProperty("monetaryValue", balance * value);
        o.addProperty("creditsApplicable", applicable);
        o.addProperty("creditsValue", applicable * value);
        return o;
    }

    private StubBackend.Reply credits(StubBackend.Request req) {
        JsonObject user = backend.sessionUser(req);
        if (user == null) return StubBackend.Reply.sessionTimeOut();
        double amount;
        try {
            amount = Double.parseDouble(req.param("amount"));
        } catch (NumberFormatException e) {
            return StubBackend.Reply.message(400, "amount is required");
        }
        return StubBackend.Reply.json(200, wallet(backend.orgById(str(user, "orgId")), user, amount, req.param("currencyCode")));
    }

    // ---------------------------------------------------------------- enrolment

    /** Whether the user already holds the item: an enrolment that has not expired, with its end (ms) or hours left (s). */
    private StubBackend.Reply validity(StubBackend.Request req) {
        JsonObject user = backend.sessionUser(req);
        if (user == null || !str(user, "userId").equals(req.param("user"))) return StubBackend.Reply.sessionTimeOut();
        JsonObject o = new JsonObject();
        o.addProperty("isEnrolled", false);
        for (JsonObject e : backend.list(user, "enrolments")) {
            if (!str(e, "courseId").equals(req.param("item")) || e.has("expired") && e.get("expired").getAsBoolean()) continue;
            o.addProperty("isEnrolled", true);
            if (e.has("validTill")) o.addProperty("validTill", e.get("validTill").getAsLong());
            if (e.has("validTill")) o.addProperty("timeRemaining", (e.get("validTill").getAsLong() - System.currentTimeMillis()) / 1000);
        }
        return StubBackend.Reply.json(200, o);
    }

    private void enrol(JsonObject order) {
        JsonObject user = backend.userWithId(str(order, "userId"));
        if (user == null) return;
        if (backend.liveSessionById(backend.orgById(str(user, "orgId")), str(order, "itemId")) != null) {
            if (!user.has("liveSessions")) user.add("liveSessions", new JsonArray());
            user.getAsJsonArray("liveSessions").add(str(order, "itemId"));
            return;
        }
        JsonArray enrolments = user.has("enrolments") ? user.getAsJsonArray("enrolments") : new JsonArray();
        JsonObject e = new JsonObject();
        e.addProperty("courseId", str(order, "itemId"));
        e.addProperty("progress", 0);
        enrolments.add(e);
        user.add("enrolments", enrolments);
    }

    // ---------------------------------------------------------------- orders

    /**
     * Registers an order before its payment. The amount must be the server's price of its items less
     * the promo code's discount and the credits used, as the server reckons them; the order is unpaid.
     */
    private synchronized StubBackend.Reply preCheckout(StubBackend.Request req) {
        JsonObject transaction;
        try {
            transaction = JsonParser.parseString(req.param("transaction")).getAsJsonObject();
        } catch (RuntimeException e) {
            return StubBackend.Reply.message(400, "transaction is required");
        }
        String orderId = req.param("orderId");
        if (orderId.isEmpty() || orders.containsKey(orderId)) return StubBackend.Reply.message(409, "This order already exists");
        JsonObject org = backend.orgById(str(transaction, "orgId"));
        JsonArray items = transaction.has("items") ? transaction.getAsJsonArray("items") : new JsonArray();
        if (org == null || items.isEmpty()) return StubBackend.Reply.message(400, "The order has no items");
        JsonObject orderItem = items.get(0).isJsonArray() ? items.get(0).getAsJsonArray().get(0).getAsJsonObject() : items.get(0).getAsJsonObject();
        if (!orderItem.has("_id")) orderItem.addProperty("_id", str(orderItem, "id")); // a live session's item names its id "id"
        double price = 0;
        for (JsonElement e : items) {
            double itemPrice = price(org, e.isJsonArray() ? e.getAsJsonArray().get(0).getAsJsonObject() : e.getAsJsonObject(), req.param("plan"),
                    "true".equals(req.param("allowSub")));
            if (itemPrice < 0) return StubBackend.Reply.message(404, "Item not found");
            price += itemPrice;
        }
        String pg = req.param("pg");
        double amount = num(transaction, "TXNAMOUNT");
        if (!"google-play".equals(str(transaction, "pg"))) {
            double expected = price;
            if (transaction.has("promocode")) {
                JsonObject promo = promoCode(org, str(transaction, "promocode"));
                String refusal = promo == null ? "Invalid promo code" : refusal(promo, str(orderItem, "_id"), price);
                if (refusal != null) return StubBackend.Reply.message(400, refusal);
                expected -= discount(promo, price);
            }
            if (transaction.has("creditsUsed")) {
                JsonObject user = backend.userWithId(str(transaction, "userId"));
                if (user == null) return StubBackend.Reply.message(400, "Credits need a user");
                JsonObject wallet = wallet(org, user, expected, str(transaction, "currencyCode"));
                if (num(transaction, "creditsUsed") > num(wallet, "creditsApplicable"))
                    return StubBackend.Reply.message(400, "These credits cannot be used on this order");
                expected -= num(wallet, "creditsValue");
            }
            if (Math.abs(expected - amount) > 0.01)
                return StubBackend.Reply.message(400, "The amount does not match the order");
        }
        JsonObject order = new JsonObject();
        order.addProperty("orderId", orderId);
        order.addProperty("userId", str(transaction, "userId"));
        order.addProperty("orgId", str(org, "_id"));
        for (String buyer : new String[] {"userEmail", "userName", "userPhone"})
            if (transaction.has(buyer)) order.addProperty(buyer, str(transaction, buyer));
        order.addProperty("itemId", str(orderItem, "_id"));
        order.addProperty("productId", str(orderItem, "_id") + "_" + (orderItem.has("pid") ? str(orderItem, "pid") : "p1"));
        order.addProperty("amount", amount);
        order.addProperty("pg", pg);
        order.addProperty("status", "unpaid");
        if (transaction.has("promocode")) order.addProperty("promocode", str(transaction, "promocode"));
        orders.put(orderId, order);
        JsonObject o = new JsonObject();
        o.addProperty("orderId", orderId);
        o.addProperty("status", "created");
        o.addProperty("paymentLink", backend.baseUrl() + pg + "/pay/" + orderId);
        return StubBackend.Reply.json(200, o);
    }

    /** Opens the gateway's checkout of an unpaid order: the reference its SDK or page pays under. */
    private synchronized StubBackend.Reply gatewayCheckout(StubBackend.Request req) {
        JsonObject order = orders.get(req.param("order"));
        if (order == null) return StubBackend.Reply.message(404, "Order not found");
        if (!str(order, "pg").equalsIgnoreCase(req.param("gateway")))
            return StubBackend.Reply.message(400, "This order is not paid through " + req.param("gateway"));
        if (!"unpaid".equals(str(order, "status"))) return StubBackend.Reply.message(409, "This order is already paid");
        String reference = req.param("gateway") + "_" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        order.addProperty("reference", reference);
        JsonObject body = new JsonObject();
        body.addProperty("txnToken", reference);
        JsonObject o = new JsonObject();
        o.addProperty("reference", reference);
        o.add("body", body);
        return StubBackend.Reply.json(200, o);
    }

    private StubBackend.Reply payStackRequest(StubBackend.Request req) {
        req.params().put("gateway", "paystack");
        StubBackend.Reply checkout = gatewayCheckout(req);
        if (checkout.status() != 200) return checkout;
        String reference = str(orders.get(req.param("order")), "reference");
        JsonObject data = new JsonObject();
        data.addProperty("authorization_url", backend.baseUrl() + "paystack/pay/" + req.param("order") + "?reference=" + reference);
        JsonObject o = new JsonObject();
        o.add("data", data);
        return StubBackend.Reply.json(200, o);
    }

    /** PayU South Africa's checkout: the reference its redirect form posts, as the reply's body. */
    private StubBackend.Reply payUzaCheckout(StubBackend.Request req) {
        try {
            req.params().put("order", str(JsonParser.parseString(req.param("data")).getAsJsonObject(), "orderId"));
        } catch (RuntimeException e) {
            return StubBackend.Reply.message(400, "data is required");
        }
        req.params().put("gateway", "payuza");
        StubBackend.Reply checkout = gatewayCheckout(req);
        return checkout.status() != 200 ? checkout
                : new StubBackend.Reply(200, str(orders.get(req.param("order")), "reference"), "text/plain; charset=UTF-8");
    }

    /** The gateway's payment page: no payment can be made on this machine. */
    private StubBackend.Reply paymentPage(StubBackend.Request req) {
        return new StubBackend.Reply(200, "<html><body><p>Order " + req.param("order").replaceAll("[^A-Za-z0-9_-]", "")
                + ": no payment can be made on this machine.</p></body></html>", "text/html; charset=UTF-8");
    }

    private JsonObject orderOf(StubBackend.Request req) {
        JsonObject order = orders.get(req.param("orderId"));
        if (order != null) return order;
        String reference = req.param("reference").isEmpty() ? req.param("payuReference") : req.param("reference");
        for (JsonObject o : orders.values()) if (!reference.isEmpty() && reference.equals(str(o, "reference"))) return o;
        return null;
    }

    /** What the gateway took for the order: paid (the learner is enrolled) or, as always here, not. */
    private synchronized StubBackend.Reply gatewayFinal(StubBackend.Request req) {
        JsonObject order = orderOf(req);
        if (order == null) return StubBackend.Reply.message(404, "Order not found");
        boolean paid = "paid".equals(str(order, "status"));
        JsonObject guest = null;
        if (paid && !order.has("enrolled")) {
            if (str(order, "userId").isEmpty()) guest = guestAccount(order);
            enrol(order);
            order.addProperty("enrolled", true);
        }
        JsonObject o = new JsonObject();
        if (guest != null) o.add("user", guest);
        o.addProperty("response", String.valueOf(paid));
        o.addProperty("message", paid ? "Payment received" : "The payment was not completed; the order is unpaid");
        return StubBackend.Reply.json(200, o);
    }

    /**
     * A guest's paid order goes to the account of the email given at checkout, made for it (with a
     * password, told once) when there is none. Answers what the result screen needs of that account.
     */
    private JsonObject guestAccount(JsonObject order) {
        String email = str(order, "userEmail").toLowerCase();
        if (email.isEmpty()) return null;
        JsonObject user = backend.findUser("email", email, str(order, "orgId"));
        JsonObject o = new JsonObject();
        if (user == null) {
            user = new JsonObject();
            String userId = "user-" + StubBackend.newToken().substring(0, 12);
            user.addProperty("_id", userId);
            user.addProperty("userId", userId);
            user.addProperty("orgId", str(order, "orgId"));
            user.addProperty("name", str(order, "userName"));
            user.addProperty("email", email);
            user.addProperty("password", StubBackend.newToken().substring(0, 10));
            user.addProperty("role", "student");
            backend.orgById(str(order, "orgId")).getAsJsonArray("users").add(user);
            o.addProperty("password", str(user, "password"));
        }
        order.addProperty("userId", str(user, "userId"));
        o.addProperty("email", email);
        o.addProperty("userName", str(user, "name"));
        if (!str(user, "phone").isEmpty()) o.addProperty("phone", str(user, "phone"));
        return o;
    }

    private StubBackend.Reply payUzaFinal(StubBackend.Request req) {
        StubBackend.Reply reply = gatewayFinal(req);
        if (reply.status() != 200) return reply;
        boolean paid = reply.body().contains("\"response\":\"true\"");
        JsonObject o = new JsonObject();
        o.addProperty("successful", true);
        o.addProperty("transactionState", paid ? "SUCCESSFUL" : "FAILED");
        return StubBackend.Reply.json(200, o);
    }

    /** A Google Play purchase of the order's product (productId "<item>_<pid>", purchased, with a token) pays it. */
    private synchronized StubBackend.Reply playFinal(StubBackend.Request req) {
        JsonObject order = orders.get(req.param("order"));
        if (order == null) return StubBackend.Reply.message(404, "Order not found");
        JsonObject purchase;
        try {
            purchase = JsonParser.parseString(req.param("payload")).getAsJsonObject();
        } catch (RuntimeException e) {
            return StubBackend.Reply.message(400, "payload is required");
        }
        if (!str(purchase, "productId").equals(str(order, "productId")) || num(purchase, "purchaseState") != 0
                || str(purchase, "purchaseToken").isEmpty())
            return StubBackend.Reply.message(400, "The purchase does not pay this order");
        order.addProperty("status", "paid");
        req.params().put("orderId", str(order, "orderId"));
        return gatewayFinal(req);
    }
}
