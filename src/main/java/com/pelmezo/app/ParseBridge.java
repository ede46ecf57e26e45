package com.pelmezo.app;

import android.content.Context;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns one wallet SMS into the result CaptureSink reads: "parsed" with key, summary and private,
 * "blocked" for text that must never be stored, or "unknown" with a reason.
 */
final class ParseBridge {
    /** Gets the result's JSON text, or null when parsing itself failed. */
    interface Callback { void onResult(String resultJson); }

    private static final ParseBridge INSTANCE = new ParseBridge();

    /** A message of the first template from a trusted sender, for the screen's self-test. */
    static final String SAMPLE_SENDER = "NileCash";
    static final String SAMPLE = "You have received 150.00 EGP from Ahmed Ali (01012345678)"
        + " to wallet ending 4321. Ref 123456789. Balance 1,250.00 EGP.";

    private static final String AMOUNT = "(?<amount>[0-9][0-9,]*(?:\\.[0-9]{1,2})?)";
    private static final String BALANCE = "(?<balance>[0-9][0-9,]*(?:\\.[0-9]{1,2})?)";
    private static final String PARTY = "(?<name>[^()]+?) \\((?<phone>\\+?[0-9]{8,15})\\)";
    private static final String WALLET = "(?<wallet>[0-9]{11}|[0-9]{4})";

    /** The templates: rule id, kind, pattern over the text with its spaces folded. */
    private static final Object[][] TEMPLATES = {
        {"en_receive_v1", "receive", Pattern.compile("(?i)you have received " + AMOUNT + " (?:egp|le) from " + PARTY
            + "(?: to (?:your )?wallet (?:ending (?:in )?)?" + WALLET + ")?\\. ref:? (?<ref>[a-z0-9]+)\\.?"
            + "(?: balance:? " + BALANCE + " (?:egp|le)\\.?)?")},
        {"en_send_v1", "send", Pattern.compile("(?i)you have sent " + AMOUNT + " (?:egp|le) to " + PARTY
            + "(?: from (?:your )?wallet (?:ending (?:in )?)?" + WALLET + ")?\\. ref:? (?<ref>[a-z0-9]+)\\.?"
            + "(?: balance:? " + BALANCE + " (?:egp|le)\\.?)?")},
        {"ar_receive_v1", "receive", Pattern.compile("تم استلام " + AMOUNT + " جنيه من " + PARTY
            + "(?: على المحفظة (?:المنتهية بـ ?)?" + WALLET + ")?\\. رقم العملية:? (?<ref>[A-Za-z0-9]+)\\.?"
            + "(?: الرصيد:? " + BALANCE + " جنيه\\.?)?")},
        {"ar_send_v1", "send", Pattern.compile("تم تحويل " + AMOUNT + " جنيه إلى " + PARTY
            + "(?: من المحفظة (?:المنتهية بـ ?)?" + WALLET + ")?\\. رقم العملية:? (?<ref>[A-Za-z0-9]+)\\.?"
            + "(?: الرصيد:? " + BALANCE + " جنيه\\.?)?")},
    };
    /** Loose matches: a direction word, then an amount. */
    private static final Pattern LOOSE_RECEIVE = Pattern.compile("(?i)(?:received|استلام|استلمت)[^0-9]{0,40}" + AMOUNT);
    private static final Pattern LOOSE_SEND = Pattern.compile("(?i)(?:sent|paid|تحويل|دفع)[^0-9]{0,40}" + AMOUNT);
    private static final Pattern SECRET = Pattern.compile(
        "(?i)(otp|one[- ]time|verification code|password|passcode|\\bpin\\b|كلمة (?:ال)?سر|كلمة المرور|رمز التحقق|كود التحقق)");
    private static final Pattern MONEY = Pattern.compile("(?i)(egp|جنيه|balance|رصيد|wallet|محفظة|transfer|مبلغ)");
    private static final Pattern LINK = Pattern.compile("(?i)(https?://|www\\.)");

    private ParseBridge() {}

    static ParseBridge get() {
        return INSTANCE;
    }

    /** Calls back exactly once; receivedAt "" means now. */
    void parse(Context context, String body, String receivedAt, String sender, Callback callback) {
        String result;
        try {
            result = parse(context, body, receivedAt, sender).toString();
        } catch (Exception failure) {
            result = null;
        }
        callback.onResult(result);
    }

    private static JSONObject parse(Context context, String body, String receivedAt, String sender) throws Exception {
        String text = body.trim().replaceAll("\\s+", " ");
        if (SECRET.matcher(text).find()) return new JSONObject().put("status", "blocked").put("reason", "secret_code");
        String provider = WalletSenders.provider(context, sender);
        if (provider == null) return new JSONObject().put("status", "unknown").put("reason", "untrusted_sender");
        for (Object[] template : TEMPLATES) {
            Matcher m = ((Pattern) template[2]).matcher(text);
            if (m.matches()) return parsed(provider, (String) template[0], (String) template[1], 95, m, true, sender, body, receivedAt);
        }
        Matcher receive = LOOSE_RECEIVE.matcher(text), send = LOOSE_SEND.matcher(text);
        if (receive.find()) return parsed(provider, "tolerant", "receive", 70, receive, false, sender, body, receivedAt);
        if (send.find()) return parsed(provider, "tolerant", "send", 70, send, false, sender, body, receivedAt);
        if (MONEY.matcher(text).find()) {
            return new JSONObject().put("status", "unknown").put("reason", "financial_template").put("reviewProvider", provider);
        }
        return new JSONObject().put("status", "unknown").put("reason", "not_financial");
    }

    private static JSONObject parsed(String provider, String ruleId, String kind, int confidence, Matcher m,
                                     boolean full, String sender, String body, String receivedAt) throws Exception {
        String name = full ? m.group("name").trim() : "", phone = full ? m.group("phone") : "";
        String ref = full ? m.group("ref") : "", wallet = full ? m.group("wallet") : null;
        String balance = full ? m.group("balance") : null;
        String digits = phone.replaceAll("[^0-9]", "");
        JSONObject summary = new JSONObject()
            .put("provider", provider)
            .put("kind", kind)
            .put("direction", "receive".equals(kind) ? "in" : "out")
            .put("amountMinor", minor(m.group("amount")))
            .put("receivedAt", receivedAt.isEmpty() ? CaptureSink.now() : receivedAt)
            .put("confidence", confidence)
            .put("confidenceBand", confidence >= 90 ? "high" : confidence >= 60 ? "review" : "low")
            .put("ruleId", ruleId)
            .put("refHash", ref.isEmpty() ? "" : ConnectClient.sha256(provider + ":" + ref).substring(0, 32))
            .put("counterpartyHash", digits.isEmpty() ? "" : ConnectClient.sha256(digits))
            .put("scamFlags", LINK.matcher(body).find() ? new JSONArray().put("link") : new JSONArray());
        if (wallet != null) summary.put("walletLast4", wallet.substring(wallet.length() - 4));
        JSONObject priv = new JSONObject()
            .put("counterpartyName", name)
            .put("counterpartyPhone", phone)
            .put("walletPhone", wallet != null && wallet.length() == 11 ? wallet : "")
            .put("reference", ref);
        if (balance != null) priv.put("balanceAfterMinor", minor(balance));
        return new JSONObject()
            .put("status", "parsed")
            .put("key", ConnectClient.sha256(sender.trim() + "\n" + body))
            .put("summary", summary)
            .put("private", priv);
    }

    private static long minor(String amount) {
        return new BigDecimal(amount.replace(",", "")).movePointRight(2).longValue();
    }
}
