// Stand-in for the backend's account calls after a purchase (part of the reader API stand-in, see
// StubBackend): the user's subscriptions and memberships with their cancellation and its revoking,
// access codes that add a course to the library, credit codes that add credits to the wallet, the
// wallet's transactions, and password resets. It works on the data file's users and organisations.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import static backend.StubBackend.num;
import static backend.StubBackend.str;

final class PurchasesStub {
    private final StubBackend backend;

    PurchasesStub(StubBackend backend) {
        this.backend = backend;
    }

    void register(Map<String, Function<StubBackend.Request, StubBackend.Reply>> routes) {
        routes.put("GET /readerapi/user/courses/subscriptions/get", this::subscriptions);
        routes.put("GET /readerapi/subscription/remove", req -> changeSubscription(req, "Running", "Schedule for cancellation"));
        routes.put("GET /readerapi/subscription/revoke", req -> changeSubscription(req, "Schedule for cancellation", "Running"));
        routes.put("POST /readerapi/v1/coupans/code", req -> redeem(req, true));
        routes.put("POST /readerapi/v2/coupans/code", req -> redeem(req, true));
        routes.put("POST /readerapi/creditcodes/redeem", req -> redeem(req, false));
        routes.put("GET /readerapi/users/wallet/transactions/get", this::walletTransactions);
        routes.put("POST /readerapi/users/resetPassword/v1", this::resetPassword);
        routes.put("POST /readerapi/users/resetPassword/v2", this::resetPassword);
    }

    /** A page of the user's subscriptions and memberships. */
    private StubBackend.Reply subscriptions(StubBackend.Request req) {
        JsonObject user = backend.sessionUser(req);
        if (user == null) return StubBackend.Reply.sessionTimeOut();
        return StubBackend.Reply.json(200, StubBackend.page(backend.list(user, "subscriptions"), req));
    }

    /** The subscription's id at its gateway (razorpay or stripe), or its own id for a v1 membership. */
    private static String subscriptionId(JsonObject s) {
        if (s.has("razorpaySubscriptionId")) return str(s, "razorpaySubscriptionId");
        if (s.has("stripeSubscriptionId")) return str(s, "stripeSubscriptionId");
        return s.has("plan") && s.getAsJsonObject("plan").has("memV1") && s.getAsJsonObject("plan").get("memV1").getAsBoolean() ? str(s, "_id") : "";
    }

    /** Moves one of the user's subscriptions (query id) from status from to status to. */
    private synchronized StubBackend.Reply changeSubscription(StubBackend.Request req, String from, String to) {
        JsonObject user = backend.sessionUser(req);
        if (user == null) return StubBackend.Reply.sessionTimeOut();
        for (JsonObject s : backend.list(user, "subscriptions")) {
            if (req.param("id").isEmpty() || !subscriptionId(s).equals(req.param("id"))) continue;
            if (!str(s, "status").equalsIgnoreCase(from)) return StubBackend.Reply.message(409, "This subscription is " + str(s, "status"));
            s.addProperty("status", to);
            return StubBackend.Reply.ok(null);
        }
        return StubBackend.Reply.message(404, "Subscription not found");
    }

    /**
     * Redeems a code of the user's organisation once per user: an access code (where accessCodes
     * is true) adds its course to the library, a credit code adds its credits to the wallet.
     */
    private synchronized StubBackend.Reply redeem(StubBackend.Request req, boolean accessCodes) {
        JsonObject user = backend.sessionUser(req);
        if (user == null) return StubBackend.Reply.sessionTimeOut();
        JsonObject org = backend.orgById(str(user, "orgId"));
        JsonObject code = null;
        for (String kind : accessCodes ? new String[] {"accessCodes", "creditCodes"} : new String[] {"creditCodes"})
            for (JsonObject c : backend.list(org, kind))
                if (code == null && str(c, "code").equalsIgnoreCase(req.param("code"))) code = c;
        JsonObject o = new JsonObject();
        o.addProperty("response", false);
        JsonArray used = code != null && code.has("redeemedBy") ? code.getAsJsonArray("redeemedBy") : new JsonArray();
        if (code == null) {
            o.addProperty("error", "This code is not valid");
        } else if (used.contains(user.get("userId"))) {
            o.addProperty("error", "You have already used this code");
        } else if (code.has("courseId")) {
            JsonArray enrolments = user.has("enrolments") ? user.getAsJsonArray("enrolments") : new JsonArray();
            JsonObject enrolment = new JsonObject();
            enrolment.addProperty("courseId", str(code, "courseId"));
            enrolment.addProperty("progress", 0);
            enrolments.add(enrolment);
            user.add("enrolments", enrolments);
            o.addProperty("response", true);
        } else {
            double balance = num(user, "walletCredits") + num(code, "credits");
            user.addProperty("walletCredits", balance);
            JsonObject t = new JsonObject();
            t.addProperty("type", "creditCode");
            t.addProperty("code", str(code, "code"));
            t.addProperty("credits", num(code, "credits"));
            t.addProperty("balance", (long) balance);
            t.addProperty("createdAt", System.currentTimeMillis());
            JsonArray transactions = user.has("walletTransactions") ? user.getAsJsonArray("walletTransactions") : new JsonArray();
            transactions.add(t);
            user.add("walletTransactions", transactions);
            o.addProperty("response", true);
            o.addProperty("credits", num(code, "credits"));
        }
        if (o.get("response").getAsBoolean()) {
            used.add(user.get("userId"));
            code.add("redeemedBy", used);
        }
        return StubBackend.Reply.json(200, o);
    }

    /** A page of the user's wallet transactions, latest first, each with the balance after it. */
    private StubBackend.Reply walletTransactions(StubBackend.Request req) {
        JsonObject user = backend.sessionUser(req);
        if (user == null) return StubBackend.Reply.sessionTimeOut();
        List<JsonObject> latestFirst = new ArrayList<>(backend.list(user, "walletTransactions"));
        java.util.Collections.reverse(latestFirst);
        return StubBackend.Reply.json(200, StubBackend.page(latestFirst, req));
    }

    /** Sends a registered user (by login email, with the organisation's prefix) a password-reset link. */
    private synchronized StubBackend.Reply resetPassword(StubBackend.Request req) {
        JsonObject user = backend.findUser("email", req.param("email"), "");
        if (user == null) return StubBackend.Reply.message(404, "No user exists with this email");
        user.addProperty("passwordResetToken", StubBackend.newToken());
        JsonObject o = new JsonObject();
        o.addProperty("email", str(user, "email"));
        o.addProperty("message", "A link to reset your password has been sent to " + str(user, "email"));
        return StubBackend.Reply.json(200, o);
    }
}
