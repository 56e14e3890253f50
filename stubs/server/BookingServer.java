/*
 * Serves the app's JSON endpoints and payment redirects from one in-memory state object: handle()
 * reads each request and runs dispatch() to a per-endpoint method, or paymentPage(), inside
 * synchronized(this), and setPaid() and the public queries lock the same monitor, so only one
 * request changes state at a time. Seats live in inventory, keyed by serviceKey
 * ("serviceId-yyyyMMdd") and mapping each seat name to the Ticket that holds it. A booking runs
 * booking(), which holds the seats and creates a pending Order; then setPaid(), or nothing left to
 * pay, calls confirm() (wallet debit, PNR), while reaching the payment page still pending marks it
 * failed and frees the seats. Later ticket calls find it again by PNR.
 */
package server;

/*
 * Stand-in for the app's own booking server (the one ABConnectionAPI calls under /app/, plus the
 * payment pages that ABPaymentActivity and ABPaymentActivityAddMoney post to in a WebView). That
 * server can't be had here, so this small working replacement runs on 127.0.0.1 (a free port).
 * It keeps users, OTPs, bookings, wallets and passengers in memory, starting from seed.json
 * (stations, operators, services, seat layouts, cancellation policies, users, vouchers, coupons).
 * OTPs are random per request and are written to stdout in place of the SMS; tests read them with
 * lastOtp(). The payment pages are a billing stand-in: an order is unpaid unless a test calls
 * setPaid(orderId). Replies use the field names of the app's datamodel classes; "status" is
 * "Success" or "fail" and "message" holds the text a screen shows.
 */

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BookingServer {

    /**
     * ISO reads request dates such as jdate; KEY_DATE is the date half of every serviceKey and
     * inventory key; DMY and DMMMY only shape dates in ticket and trip replies.
     */
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.US);
    static final DateTimeFormatter KEY_DATE = DateTimeFormatter.ofPattern("yyyyMMdd", Locale.US);
    static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd-MM-yyyy", Locale.US);
    static final DateTimeFormatter DMMMY = DateTimeFormatter.ofPattern("dd-MMM-yyyy", Locale.US);
    /**
     * Seed "depart" times are parsed with this pattern in departure(), so they must be two-digit
     * 12-hour times with AM or PM, such as "09:30 PM"; any other shape throws
     * DateTimeParseException.
     */
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("hh:mm a", Locale.US);
    static final String OK = "Success", FAIL = "fail";

    // ---- state ----
    static class User {
        /**
         * key is the session token byKey() matches and logout clears; otp is the one current code,
         * replaced by every sendOtp() and cleared once it matches; resetSession is set by
         * validateOtp() and used up by resetPassword().
         */
        String id, first, last, email, mobile, password, gender, dob, key, otp, resetSession;
        boolean verified;
        /**
         * promo and nonpromo are the two wallet halves; only nonpromo can be sent to another user,
         * and promo spending per booking is capped by cap().
         */
        double promo, nonpromo;
        List<JsonObject> passengers = new ArrayList<>();
        /**
         * Newest first: txn() inserts at index 0, and wallet() filters this list by transaction
         * id.
         */
        List<JsonObject> txns = new ArrayList<>();
        /**
         * A null or empty last name gives just the first name, with no trailing space.
         */
        String name() { return last == null || last.isEmpty() ? first : first + " " + last; }
    }

    static class Seat {
        String name, type, pname, gender, age;
        double fare, tax;
        /**
         * Set by confirmCancel(); a cancelled seat stays in Ticket.seats, so fare sums over seats
         * still include it while active() leaves it out.
         */
        boolean cancelled;
    }

    static class Ticket {
        /**
         * status moves from "pending" to "booked" in confirm() or to "failed" in paymentPage();
         * pnr stays null until confirm(), which is how unpaid tickets are told apart.
         */
        String pnr, orderId, boardingId, email, mobile, status = "pending", rating;
        JsonObject svc;
        LocalDate date;
        /**
         * Null for a guest booking; such a ticket uses no wallet money and is found again only
         * through its mobile number.
         */
        User user;
        List<Seat> seats = new ArrayList<>();
        /**
         * discount and insurance are totals for the whole ticket, split per seat in refund();
         * walletUse is what confirm() takes from the wallet; refunded adds up every cancellation's
         * refund.
         */
        double discount, insurance, walletUse, refunded;
        List<JsonObject> comments = new ArrayList<>();
    }

    static class Order {
        /**
         * kind is "booking" or "addmoney"; status goes from "pending" to "paid" (setPaid or
         * confirm) or "failed" (paymentPage).
         */
        String id, reference, kind, status = "pending";
        User user;
        Ticket ticket;
        /**
         * amount is the order total; pay is what is left for the payment page after wallet money,
         * so a booking paid partly from the wallet has pay below amount.
         */
        double pay, amount;
    }

    private final JsonObject seed;
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final List<User> users = new ArrayList<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    /**
     * Key "serviceId-yyyyMMdd" to a map from seat name to the Ticket holding it; seats held by
     * pending orders and booked seats both count as taken.
     */
    private final Map<String, Map<String, Ticket>> inventory = new LinkedHashMap<>();
    /**
     * Every OTP sent, keyed by lower-cased mobile or e-mail and never removed, so lastOtp() still
     * answers after the code has been used.
     */
    private final Map<String, String> otpLog = new LinkedHashMap<>();
    /**
     * Pending wallet transfers from sendmoneynow, keyed by their "TR" reference until verifyOTP
     * completes them.
     */
    private final Map<String, JsonObject> transfers = new LinkedHashMap<>();
    /**
     * Stored upper-cased, so a voucher code counts as used whatever its case.
     */
    private final List<String> usedVouchers = new ArrayList<>();
    private final List<JsonObject> feedback = new ArrayList<>();
    /**
     * One counter feeds user, passenger and order ids and wallet transaction ids, so each sequence
     * skips numbers; the first seed user gets U1001, but its opening-balance entries take numbers
     * before the next user's id.
     */
    private int seq = 1000;
    /**
     * Set by newOrder(), so it names the newest order of either kind.
     */
    private String lastOrderId;
    private HttpServer http;
    private ExecutorService pool;

    // ---- public API ----

    /** Starts a fresh server (state from the seed) on 127.0.0.1 and a free port. */
    public static BookingServer start() {
        try {
            BookingServer s = new BookingServer(loadSeed());
            // Port 0 lets the system pick a free port; port() and url() read the bound one back.
            s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // One context for "/", so handle() sees every path and routes it itself.
            s.http.createContext("/", s::handle);
            // A cached pool serves requests in parallel while handle() serialises state access
            // with synchronized(this); daemon threads keep a running server from holding the JVM
            // open.
            s.pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "booking-server");
                t.setDaemon(true);
                return t;
            });
            s.http.setExecutor(s.pool);
            s.http.start();
            log("listening on " + s.url());
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("BookingServer could not start", e);
        }
    }

    /**
     * Valid only after start(), since http is set there.
     */
    public int port() { return http.getAddress().getPort(); }

    /**
     * Every redirect and offer image URL is built from this, so it always names the port actually
     * bound.
     */
    public String url() { return "http://127.0.0.1:" + port(); }

    public void stop() {
        // Delay 0 stops at once; shutdownNow then interrupts any handler still running.
        http.stop(0);
        pool.shutdownNow();
    }

    /** The last OTP sent to this e-mail or mobile (or to the account it belongs to), else null. */
    public synchronized String lastOtp(String emailOrMobile) {
        // The address is trimmed and lower-cased to match how sendOtp() stores it; one never
        // logged falls back to the account's current code, which is null once used.
        if (emailOrMobile == null) return null;
        String v = otpLog.get(emailOrMobile.trim().toLowerCase(Locale.US));
        if (v != null) return v;
        User u = findUser(emailOrMobile);
        return u == null ? null : u.otp;
    }

    /** Marks an order (by order id or reference) paid, as the billing side would. */
    public synchronized void setPaid(String orderId) {
        // Accepts an order id or its reference; a second call on a paid order does nothing.
        Order o = findOrder(orderId);
        if (o == null) throw new IllegalArgumentException("no order " + orderId);
        if ("paid".equals(o.status)) return;
        if ("booking".equals(o.kind)) {
            // A booking whose payment page already ran is "failed" and its seats were released, so
            // they are held again first; if another ticket took one meanwhile this throws
            // IllegalStateException.
            if ("failed".equals(o.status) && !hold(o.ticket)) throw new IllegalStateException("seats taken");
            confirm(o);
        } else {
            // Add-money orders, failed ones included, are credited in full to the non-promotional
            // balance.
            o.status = "paid";
            o.user.nonpromo += o.amount;
            txn(o.user, "+", o.amount, "Money added to wallet", o.reference, "Add Money");
            log("order " + o.id + " paid: Rs " + fmt(o.amount) + " added to wallet of " + o.user.email);
        }
    }

    public synchronized String lastOrderId() { return lastOrderId; }

    /** "pending", "paid" or "failed"; null for an unknown order. */
    public synchronized String orderStatus(String orderId) {
        Order o = findOrder(orderId);
        return o == null ? null : o.status;
    }

    /** PNR of the ticket of a paid booking order, else null. */
    public synchronized String ticketNumber(String orderId) {
        Order o = findOrder(orderId);
        // pnr is set only by confirm(), so a held but unpaid booking gives null, as does an
        // add-money order.
        return o == null || o.ticket == null ? null : o.ticket.pnr;
    }

    /** Wallet balance (promotional + non-promotional) of the account with this e-mail or mobile. */
    public synchronized double walletBalance(String emailOrMobile) {
        User u = findUser(emailOrMobile);
        return u == null ? 0 : u.promo + u.nonpromo;
    }

    /** Names of the seats booked or held on a service (seed id) for a date (yyyy-MM-dd). */
    public synchronized List<String> bookedSeats(String serviceId, String date) {
        // The date must be yyyy-MM-dd or parsing throws; unlike booked(), this uses get(), so
        // asking never creates an inventory entry, and seats come back in insertion order.
        Map<String, Ticket> m = inventory.get(serviceId + "-" + LocalDate.parse(date, ISO).format(KEY_DATE));
        return m == null ? Collections.<String>emptyList() : new ArrayList<>(m.keySet());
    }

    // ---- setup ----

    static JsonObject loadSeed() throws IOException {
        // Tried in order: the bookingserver.seed system property, then paths relative to the repo
        // root and to one folder below it; the property's empty default is skipped by the isEmpty
        // check.
        String[] paths = {System.getProperty("bookingserver.seed", ""), "stubs/server/seed.json", "../stubs/server/seed.json"};
        for (String p : paths) {
            File f = new File(p);
            if (!p.isEmpty() && f.isFile()) return JsonParser.parseString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        }
        // Last resort: seed.json on the classpath beside this class.
        try (InputStream in = BookingServer.class.getResourceAsStream("seed.json")) {
            if (in == null) throw new IOException("seed.json not found (run from the repo root)");
            return JsonParser.parseString(new String(readAll(in), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    BookingServer(JsonObject seed) {
        this.seed = seed;
        // Seed users start verified but with no session key, so they must log in before any
        // key-based call; each needs a passengers array or the loop below throws
        // NullPointerException.
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject j = e.getAsJsonObject();
            User u = new User();
            u.id = "U" + (++seq);
            u.first = s(j, "firstName"); u.last = s(j, "lastName"); u.email = s(j, "email");
            u.mobile = s(j, "mobile"); u.password = s(j, "password"); u.gender = s(j, "gender"); u.dob = s(j, "dob");
            u.promo = num(s(j, "promo")); u.nonpromo = num(s(j, "nonpromo"));
            u.verified = true;
            // Both entries are written after both balances are set, so each shows the full opening
            // balance; txn() inserts at the front, so the promotional entry ends up listed first.
            if (u.nonpromo > 0) txn(u, "+", u.nonpromo, "Opening balance", "OPEN" + u.id, "Non Promotional");
            if (u.promo > 0) txn(u, "+", u.promo, "Welcome cash", "PROMO" + u.id, "Promotional");
            for (JsonElement p : j.getAsJsonArray("passengers")) addPassenger(u, p.getAsJsonObject());
            users.add(u);
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            // The body is read for every request, before routing, so no branch leaves it unread.
            byte[] raw = readAll(ex.getRequestBody());
            // Four spellings of the two gateway paths, matched ignoring case and for any method,
            // since the WebView posts a form; the reply is a 302 to wherever paymentPage() sends
            // the order.
            if (path.startsWith("/app/") && (path.equalsIgnoreCase("/app/AppPaymentGateway/") || path.equalsIgnoreCase("/app/AppPaymentGateway")
                    || path.equalsIgnoreCase("/app/abhicashGateway") || path.equalsIgnoreCase("/app/abhicashGateway/"))) {
                String location;
                synchronized (this) { location = paymentPage(parseBody(raw)); }
                log("payment page -> " + location);
                ex.getResponseHeaders().add("Location", location);
                // -1 means the response has no body.
                ex.sendResponseHeaders(302, -1);
            } else if (path.startsWith("/app/")) {
                if (!"POST".equalsIgnoreCase(method)) { send(ex, 405, "{\"status\":\"fail\",\"message\":\"POST only\"}"); return; }
                JsonObject req = parseBody(raw);
                // The endpoint name is the path after "/app/" with slashes removed:
                // "/app/getBusList/" becomes "getBusList", which dispatch() matches ignoring case.
                String name = path.substring(5).replace("/", "");
                JsonObject reply;
                synchronized (this) { reply = dispatch(name, req); }
                // dispatch() gives null only for names it does not know, which become a 404.
                if (reply == null) { send(ex, 404, "{\"status\":\"fail\",\"message\":\"Unknown path\"}"); return; }
                // A handler can set "_http" to pick the status code, as seatLayout() does for 404;
                // it is removed so it never reaches the client.
                int code = reply.has("_http") ? reply.remove("_http").getAsInt() : 200;
                log("POST " + path + " -> " + (reply.has("status") ? s(reply, "status") : "") + (reply.has("message") ? " (" + s(reply, "message") + ")" : ""));
                send(ex, code, gson.toJson(reply));
            } else if (path.startsWith("/offers/")) {
                // Every offer's picture is the same plain placeholder banner.
                byte[] png = Files.readAllBytes(Paths.get("stubs/server/offer.png"));
                // The banner was read relative to the working directory, so this branch needs the
                // server started from the repo root.
                ex.getResponseHeaders().add("Content-Type", "image/png");
                ex.sendResponseHeaders(200, png.length);
                try (OutputStream o = ex.getResponseBody()) { o.write(png); }
            } else {
                // Landing pages the payment redirects lead to (/mobile, /ticketstatus, /paymentstatus).
                String title = path.startsWith("/mobile") ? "Payment successful" : path.startsWith("/ticketstatus") || path.startsWith("/paymentstatus") ? "Payment not completed" : "Booking server stand-in";
                // Set here so send() keeps text/html instead of its JSON default.
                ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
                send(ex, 200, "<html><body><h3>" + title + "</h3></body></html>");
            }
        } catch (RuntimeException e) {
            // Any runtime failure in a handler becomes a 500 with the usual fail shape; an
            // IOException is not caught and leaves handle() once the finally has closed the
            // exchange.
            e.printStackTrace();
            send(ex, 500, "{\"status\":\"fail\",\"message\":\"Server error\"}");
        } finally {
            // Closing in finally ends every exchange, including the 302 that has no body.
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        // JSON is the default type; a type set earlier, as for the HTML pages, is kept.
        if (!ex.getResponseHeaders().containsKey("Content-Type")) ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Reads until read() returns -1; with a non-empty buffer a blocking read never returns 0.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** JSON body; also accepts base64-encoded JSON or a form body (the WebView post). */
    static JsonObject parseBody(byte[] raw) {
        String text = new String(raw, StandardCharsets.UTF_8).trim();
        // An empty body yields an empty object, so every field read from it through s() is the
        // empty string.
        if (text.isEmpty()) return new JsonObject();
        // Three tries in turn: plain JSON, then base64 of JSON, then a form body; text that parses
        // but is not an object throws inside getAsJsonObject and falls through to the next try.
        try { return JsonParser.parseString(text).getAsJsonObject(); } catch (RuntimeException ignored) { }
        try { return JsonParser.parseString(new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8)).getAsJsonObject(); } catch (RuntimeException ignored) { }
        // Form fallback, e.g. "a=1&b=x%40y+z" gives {"a":"1","b":"x@y z"}; pairs with no '=' or an
        // empty name are dropped, a repeated name keeps its last value, and text of neither kind,
        // such as "abcd", ends as an empty object.
        JsonObject o = new JsonObject();
        try {
            for (String kv : text.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) o.addProperty(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        } catch (IOException ignored) { }
        return o;
    }

    private JsonObject dispatch(String p, JsonObject r) {
        // Names are lower-cased first, so "getBusList" and "GETBUSLIST" reach the same handler;
        // every handler runs with the lock handle() took.
        switch (p.toLowerCase(Locale.US)) {
            case "getbuslist": return busList(r);
            case "getseatlayout": return seatLayout(r);
            case "signup": return signUp(r);
            case "applogin": return login(r);
            case "getotp": return confirmOtp(r);
            case "validateotp": return validateOtp(r);
            case "resendotp": return resendOtp(r);
            case "forgotpasswordotp": return forgotPassword(r);
            case "changepasswordnew": return resetPassword(r);
            case "updatemobile": return updateMobile(r);
            case "getprofile": return profile(r);
            case "editprofile": return editProfile(r);
            case "changepassword": return changePassword(r);
            case "changeemailid": return changeEmail(r);
            case "verifychangeemailidotp": return verifyChangeEmail(r);
            case "changemobileno": return changeMobile(r);
            case "verifyupdatemobileotp": return verifyUpdateMobile(r);
            case "applogout": return logout(r);
            case "getpassengerslist": return passengers(r);
            case "managepassengerslist": return managePassengers(r);
            case "getdiscounts": return discounts(r);
            case "validatecoupon": return validateCoupon(r);
            // A deep copy, so nothing done to the reply can change the seed.
            case "getpaymentinfo": return seed.getAsJsonObject("paymentInfo").deepCopy();
            case "appbooking": return booking(r);
            case "getpaymentstatus": return paymentStatus(r);
            case "getticketdetails": return ticketDetails(r);
            case "getlatesttrips": return latestTrips(r);
            case "resendticket": return resendTicket(r);
            case "cancelticket": return cancelTicket(r);
            case "confirmcancellation": return confirmCancel(r);
            case "usercomments": return comments(r);
            case "transactionrating": return rating(r);
            case "getwallet": return wallet(r);
            case "abhicash": return abhiCash(r);
            case "addabhicash": return addMoney(r);
            case "appinitializationflags": return initFlags();
            // The same list as initFlags' notification field, each entry with an imageUrl on this
            // server.
            case "getoffers": { JsonObject o = reply(OK, null); o.add("offers", notifications()); return o; }
            default: return null;
        }
    }

    // ---- helpers ----

    static void log(String m) { System.out.println("[BookingServer] " + m); }

    static String s(JsonObject o, String k) {
        // Missing keys and JSON null both give "", never null, which is why handlers test
        // isEmpty(); primitives are trimmed, and objects or arrays come back as JSON text, so
        // {"a":[1]} gives "[1]" for "a".
        if (o == null || !o.has(k) || o.get(k).isJsonNull()) return "";
        JsonElement e = o.get(k);
        return e.isJsonPrimitive() ? e.getAsString().trim() : e.toString();
    }

    static double num(String v) {
        // Commas are dropped, so "1,250" is 1250; empty, null or unreadable text is 0.
        try { return v == null || v.isEmpty() ? 0 : Double.parseDouble(v.replace(",", "")); } catch (NumberFormatException e) { return 0; }
    }

    static String fmt(double v) {
        // Rounds to two decimals and drops a zero fraction: 450.0 gives "450", 12.3 gives "12.30",
        // 7.456 gives "7.46".
        double r = Math.round(v * 100) / 100.0;
        return r == Math.rint(r) ? String.valueOf((long) r) : String.format(Locale.US, "%.2f", r);
    }

    /**
     * message is left out when null, as in replies that carry only data.
     */
    static JsonObject reply(String status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        if (message != null) o.addProperty("message", message);
        return o;
    }

    static JsonObject fail(String message) { return reply(FAIL, message); }

    static JsonObject obj(String... kv) {
        JsonObject o = new JsonObject();
        // Takes key/value pairs; a pair with a null value is left out altogether, so profile() of
        // an account made by signUp() has no gender or DOB key, and an odd last argument is
        // ignored.
        for (int i = 0; i + 1 < kv.length; i += 2) if (kv[i + 1] != null) o.addProperty(kv[i], kv[i + 1]);
        return o;
    }

    String digits(int n) {
        StringBuilder b = new StringBuilder();
        // Each digit is drawn on its own, so codes can start with 0; they stay strings, and
        // "012345" keeps all six characters.
        for (int i = 0; i < n; i++) b.append(random.nextInt(10));
        return b.toString();
    }

    /**
     * Masking clears the sign bit so both halves print as plain hex; halves are not zero-padded,
     * so the key length varies up to 32 characters.
     */
    String newKey() { return Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(random.nextLong() & Long.MAX_VALUE); }

    User findUser(String emailOrMobile) {
        // Blank input finds nobody, which keeps accounts with an empty mobile from matching;
        // e-mail compares ignoring case, mobile exactly, and the first account in list order wins.
        if (emailOrMobile == null || emailOrMobile.trim().isEmpty()) return null;
        String v = emailOrMobile.trim();
        for (User u : users) if (v.equalsIgnoreCase(u.email) || v.equals(u.mobile)) return u;
        return null;
    }

    User byKey(JsonObject r) {
        String k = s(r, "key");
        // Accounts whose key is null, such as seed users before login or anyone after logout, are
        // never matched.
        if (k.isEmpty()) return null;
        for (User u : users) if (k.equals(u.key)) return u;
        return null;
    }

    Order findOrder(String id) {
        if (id == null || id.isEmpty()) return null;
        // Order id first, then a linear scan by payment reference, so either may be given.
        Order o = orders.get(id);
        if (o != null) return o;
        for (Order x : orders.values()) if (id.equals(x.reference)) return x;
        return null;
    }

    JsonObject station(String id) {
        JsonObject st = seed.getAsJsonObject("stations");
        // The seed "stations" object maps id to name; an unknown id gives null here, and
        // stationName() then shows the id itself.
        return st.has(id) ? obj("stationId", id, "stationName", st.get(id).getAsString()) : null;
    }

    String stationName(String id) { JsonObject st = station(id); return st == null ? id : s(st, "stationName"); }

    JsonObject operator(JsonObject svc) {
        // No matching operator yields an empty object, so its name and discount read as "" and 0.
        for (JsonElement e : seed.getAsJsonArray("operators")) if (s(e.getAsJsonObject(), "id").equals(s(svc, "operator"))) return e.getAsJsonObject();
        return new JsonObject();
    }

    JsonObject service(String id) {
        for (JsonElement e : seed.getAsJsonArray("services")) if (s(e.getAsJsonObject(), "id").equals(id)) return e.getAsJsonObject();
        return null;
    }

    static LocalDate parseDate(String v) {
        try { return LocalDate.parse(v.trim(), ISO); } catch (RuntimeException e) { return null; }
    }

    /** The seed service and date a serviceKey ("serviceId-yyyyMMdd") names; the date falls back to jdate. */
    Object[] serviceOf(String key, String jdate) {
        // A key "<id>-yyyyMMdd" gives that service on that date; a key "<id>" alone takes the date
        // from jdate, and with an empty jdate gives null. A suffix that does not parse also falls
        // back to jdate, and only the first dash splits.
        String id = key;
        LocalDate date = parseDate(jdate);
        int dash = key.indexOf('-');
        if (dash > 0) {
            id = key.substring(0, dash);
            try { date = LocalDate.parse(key.substring(dash + 1), KEY_DATE); } catch (RuntimeException ignored) { }
        }
        JsonObject svc = service(id);
        return svc == null || date == null ? null : new Object[]{svc, date};
    }

    /**
     * The key that serviceOf() reads back; the same string keys inventory.
     */
    static String serviceKey(JsonObject svc, LocalDate d) { return s(svc, "id") + "-" + d.format(KEY_DATE); }

    /**
     * Combines the seed's 12-hour "depart" time with the date as local time, which callers compare
     * against LocalDateTime.now().
     */
    static LocalDateTime departure(JsonObject svc, LocalDate d) { return LocalDateTime.of(d, LocalTime.parse(s(svc, "depart"), TIME)); }

    /**
     * Only the time is shown, so crossing midnight drops the day: depart "10:30 PM" with offset 90
     * gives "12:00 AM".
     */
    static String clock(JsonObject svc, LocalDate d, int offsetMinutes) { return departure(svc, d).plusMinutes(offsetMinutes).format(TIME); }

    /** Seats of a service: each is {name,row,column,type,deck,fare,tax}. */
    List<JsonObject> seats(JsonObject svc) {
        List<JsonObject> out = new ArrayList<>();
        // Layout chosen by the service's "layout" id; the lower deck is read before the upper, and
        // a deck the layout lacks is skipped.
        JsonObject layout = seed.getAsJsonObject("layouts").getAsJsonObject(s(svc, "layout"));
        for (String deck : new String[]{"lower", "upper"}) {
            if (!layout.has(deck)) continue;
            JsonObject d = layout.getAsJsonObject(deck);
            // Numbering restarts at 1 on each deck and runs down each column, skipping the divider
            // (aisle) row: rows 5, columns 2, divider 3 and prefix "L" give L1-L4 in column 1
            // (rows 1, 2, 4, 5) and L5-L8 in column 2.
            int rows = d.get("rows").getAsInt(), cols = d.get("columns").getAsInt(), divider = d.get("divider").getAsInt(), n = 0;
            // Upper-deck seats use upperFare when the service has one; tax is 5% rounded to whole
            // rupees, so a 450 fare carries 23.
            double fare = num(s(svc, "upper".equals(deck) && svc.has("upperFare") ? "upperFare" : "fare"));
            for (int c = 1; c <= cols; c++)
                for (int row = 1; row <= rows; row++) {
                    if (row == divider) continue;
                    JsonObject seat = obj("name", s(d, "prefix") + (++n), "row", String.valueOf(row), "column", String.valueOf(c),
                            "type", s(d, "type"), "deck", deck, "fare", fmt(fare), "tax", fmt(Math.round(fare * 0.05)));
                    out.add(seat);
                }
        }
        return out;
    }

    Map<String, Ticket> booked(JsonObject svc, LocalDate d) {
        // computeIfAbsent means even a read, as in busList() or seatLayout(), adds an empty entry
        // for that service and date.
        return inventory.computeIfAbsent(serviceKey(svc, d), k -> new LinkedHashMap<>());
    }

    List<JsonObject> policy(JsonObject svc) {
        List<JsonObject> out = new ArrayList<>();
        // Tiers come in seed order and refundPercent() takes the first one met, so the seed must
        // list them from the most hours down.
        for (JsonElement e : seed.getAsJsonObject("policies").getAsJsonArray(s(svc, "policy"))) out.add(e.getAsJsonObject());
        return out;
    }

    /** Refund percentage for cancelling now, by the hours left before departure. */
    int refundPercent(JsonObject svc, LocalDate d) {
        // The variable hours holds the minutes left, compared against each tier's hours times 60.
        // With tiers 24h 90%, 12h 50%, 0h 0% and 15 hours left, 900 minutes misses 1440 but meets
        // 720, giving 50; after departure the count is negative, no tier matches and the result is
        // 0.
        long hours = Duration.between(LocalDateTime.now(), departure(svc, d)).toMinutes();
        for (JsonObject p : policy(svc)) if (hours >= p.get("hours").getAsInt() * 60L) return p.get("percent").getAsInt();
        return 0;
    }

    JsonObject cancellationInfo(JsonObject svc, String returnAmount) {
        JsonArray conds = new JsonArray();
        List<JsonObject> pol = policy(svc);
        for (int i = 0; i < pol.size(); i++) {
            int h = pol.get(i).get("hours").getAsInt();
            // With the same tiers the texts are "More than 24 hours", "Between 12 and 24 hours",
            // and for the 0-hour tier "Less than 12 hours before departure".
            String text = i == 0 ? "More than " + h + " hours before departure"
                    : h == 0 ? "Less than " + pol.get(i - 1).get("hours").getAsInt() + " hours before departure"
                    : "Between " + h + " and " + pol.get(i - 1).get("hours").getAsInt() + " hours before departure";
            conds.add(obj("condition", text, "refundPercentage", s(pol.get(i), "percent")));
        }
        // isCancellable is always "1"; partial cancellation is "Y" only when the service's partial
        // field is "1", the same test confirmCancel() applies.
        JsonObject c = obj("isCancellable", "1", "isPartialCancellable", "1".equals(s(svc, "partial")) ? "Y" : "N", "return_amount", returnAmount);
        c.add("conditions", conds);
        return c;
    }

    JsonArray points(JsonObject svc, LocalDate d, String which) {
        JsonArray out = new JsonArray();
        for (JsonElement e : svc.getAsJsonArray(which)) {
            JsonObject p = e.getAsJsonObject();
            // mapID repeats the point id; placeTime is the departure plus the point's offset in
            // minutes.
            out.add(obj("placeName", s(p, "name"), "placeTime", clock(svc, d, p.get("offset").getAsInt()), "placeId", s(p, "id"),
                    "mapID", s(p, "id"), "landMark", s(p, "landmark")));
        }
        return out;
    }

    JsonObject boardingPoint(JsonObject svc, String id) {
        // An unknown id, an empty one included, falls back to the first boarding point, so every
        // service needs at least one.
        for (JsonElement e : svc.getAsJsonArray("boarding")) if (s(e.getAsJsonObject(), "id").equals(id)) return e.getAsJsonObject();
        return svc.getAsJsonArray("boarding").get(0).getAsJsonObject();
    }

    // ---- search ----

    JsonObject busList(JsonObject r) {
        String src = s(r, "sourceid"), dst = s(r, "destinationid");
        // A missing date or one not in yyyy-MM-dd fails before anything else.
        LocalDate d = parseDate(s(r, "jdate"));
        if (d == null) return fail("Please select a valid journey date.");
        // Two empty ids count as the same, so a request with neither fails here.
        if (src.equals(dst)) return fail("Source and destination cannot be the same.");
        JsonArray list = new JsonArray(), bps = new JsonArray(), dps = new JsonArray(), types = new JsonArray(), ops = new JsonArray();
        List<String> seen = new ArrayList<>();
        for (JsonElement e : seed.getAsJsonArray("services")) {
            JsonObject svc = e.getAsJsonObject();
            // Source and destination ids must match the seed exactly, with no case folding.
            if (!s(svc, "source").equals(src) || !s(svc, "destination").equals(dst)) continue;
            JsonObject op = operator(svc);
            // Free seats are the layout count less every seat taken in inventory, held or booked;
            // cancelled seats are released and so count as free again.
            int total = seats(svc).size(), free = total - booked(svc, d).size();
            int minutes = svc.get("minutes").getAsInt();
            // the app's bus type filters are the kinds "AC", "Non AC" and "Sleeper" (its fabs and drawer rows)
            String kind = s(svc, "busType").contains("Sleeper") ? "Sleeper" : s(svc, "busType").startsWith("Non") ? "Non AC" : "AC";
            // travelTime turns the service minutes into hh:mm:00, so 390 minutes gives "06:30:00";
            // arriveTime adds the same minutes to the departure.
            JsonObject sd = obj("serviceKey", serviceKey(svc, d), "serviceName", s(svc, "name"), "travelerAgentName", s(op, "name"),
                    "travelerAgentNameMapID", s(op, "id"), "travelPartnerKey", s(op, "id"), "travelsGroup", s(op, "name"),
                    "busTypeName", s(svc, "busType"), "busType", s(svc, "busType"), "busTypeMapID", kind,
                    "startTime", s(svc, "depart"), "arriveTime", clock(svc, d, minutes),
                    "travelTime", String.format(Locale.US, "%02d:%02d:00", minutes / 60, minutes % 60),
                    "availableSeats", String.valueOf(free), "fare", s(svc, "fare"), "journeyDate", d.format(ISO),
                    "busStartDate", d.format(ISO), "startTimeDateFormat", departure(svc, d).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US)),
                    "insuranceAmount", s(svc, "insurance"), "api", "AB", "isRTC", "0", "isCATAvail", "0", "catcardDiscount", "0",
                    "is_track_avail", "0", "is_deal_avail", "0", "offer_price", "0", "cashBackAmount", "0", "cashBackText", "",
                    "isTopOperatorSaleOn", "0");
            sd.add("cancellationInfo", cancellationInfo(svc, ""));
            sd.add("boardingInfoList", points(svc, d, "boarding"));
            sd.add("droppingInfoList", points(svc, d, "dropping"));
            list.add(sd);
            // Filters gather across all matching services without repeats; one seen list serves
            // all four kinds by prefixing a kind letter.
            for (JsonElement b : svc.getAsJsonArray("boarding")) addFilter(bps, seen, "b", s(b.getAsJsonObject(), "id"), s(b.getAsJsonObject(), "name"));
            for (JsonElement b : svc.getAsJsonArray("dropping")) addFilter(dps, seen, "d", s(b.getAsJsonObject(), "id"), s(b.getAsJsonObject(), "name"));
            addFilter(types, seen, "t", kind, kind);
            addFilter(ops, seen, "o", s(op, "id"), s(op, "name"));
        }
        // No matching service is a fail with a readable message rather than an empty list.
        if (list.size() == 0)
            return fail("No buses found from " + stationName(src) + " to " + stationName(dst) + " on " + d.format(ISO) + ".");
        JsonObject o = reply(OK, null);
        o.addProperty("enable_pricedrop", "0");
        o.addProperty("operatorSaleImgUrl", "");
        o.add("serviceDetailsList", list);
        o.add("bordingPointList", bps);
        o.add("droppingPointList", dps);
        o.add("busTypeList", types);
        o.add("travelNamesList", ops);
        o.add("blockingList", new JsonArray());
        return o;
    }

    static void addFilter(JsonArray a, List<String> seen, String kind, String id, String name) {
        // The key is kind + id + name, so a boarding and a dropping point with the same id and
        // name still appear in both lists.
        if (seen.contains(kind + id + name)) return;
        seen.add(kind + id + name);
        a.add(obj("filterID", id, "filterName", name));
    }

    JsonObject seatLayout(JsonObject r) {
        // serviceKey may carry its own date; otherwise jdate is used.
        Object[] sv = serviceOf(s(r, "serviceKey"), s(r, "jdate"));
        // The 404 travels in the "_http" field, which handle() strips before sending.
        if (sv == null) { JsonObject f = fail("Service not found."); f.addProperty("_http", 404); return f; }
        JsonObject svc = (JsonObject) sv[0];
        LocalDate d = (LocalDate) sv[1];
        Map<String, Ticket> taken = booked(svc, d);
        JsonObject layout = seed.getAsJsonObject("layouts").getAsJsonObject(s(svc, "layout"));
        JsonArray lower = new JsonArray(), upper = new JsonArray();
        List<JsonObject> all = seats(svc);
        for (JsonObject st : all) {
            Ticket t = taken.get(s(st, "name"));
            // Every seat starts as "M"; the loop below can only turn it into "F".
            String gender = "M";
            // a booked seat has its passenger's gender; an open seat beside a woman's seat (same deck and
            // column, next row, so never across the aisle) is for ladies only
            for (JsonObject nb : all) {
                Ticket o = taken.get(s(nb, "name"));
                boolean beside = t == null && s(nb, "deck").equals(s(st, "deck")) && s(nb, "column").equals(s(st, "column"))
                        && Math.abs(num(s(nb, "row")) - num(s(st, "row"))) == 1;
                // A booked seat (t not null) checks only itself, since beside needs a free seat; a
                // free seat turns "F" when the seat just above or below it in its column holds a
                // female passenger. Seats either side of the divider row are two rows apart, so
                // they are not neighbours.
                if (o != null && (nb == st || beside)) for (Seat x : o.seats) if (x.name.equals(s(nb, "name")) && "F".equalsIgnoreCase(x.gender)) gender = "F";
            }
            // name,row,column,type,availability,gender,fare,template id,service tax,levy,toll,service fee,
            // child fare,child discount: the field order of the app's seat_* string resources
            String rec = String.join(",", s(st, "name"), s(st, "row"), s(st, "column"), s(st, "type"), t == null ? "Y" : "N",
                    gender, s(st, "fare"), s(svc, "layout"), s(st, "tax"), "0", "0", "0", s(st, "fare"), "0");
            ("upper".equals(s(st, "deck")) ? upper : lower).add(rec);
        }
        // The layout must have a lower deck; a missing upper deck reports zero rows, columns and
        // divider.
        JsonObject lo = layout.getAsJsonObject("lower"), up = layout.has("upper") ? layout.getAsJsonObject("upper") : null;
        // isAcSeat is "1" only for bus types beginning "A/C"; seatLayoutUniqueId repeats the
        // serviceKey.
        JsonObject o = obj("SourceStationID", s(svc, "source"), "DestinationStationID", s(svc, "destination"),
                "Route", stationName(s(svc, "source")) + " - " + stationName(s(svc, "destination")), "JourneyDate", d.format(ISO),
                "ServiceID", s(svc, "id"), "SeatLayoutID", s(svc, "layout"),
                "lowerTotalRows", s(lo, "rows"), "lowerTotalColumns", s(lo, "columns"), "lowerDividerRow", s(lo, "divider"),
                "upperTotalRows", up == null ? "0" : s(up, "rows"), "upperTotalColumns", up == null ? "0" : s(up, "columns"),
                "upperDividerRow", up == null ? "0" : s(up, "divider"), "maxNumberOfSeats", s(layout, "maxSeats"),
                "maxNumberOfSeatsCatCard", "4", "tentativeSeats", "0", "seatLayoutUniqueId", serviceKey(svc, d),
                "isAcSeat", s(svc, "busType").startsWith("A/C") ? "1" : "0", "minAge", "5", "seatLayoutMessage", "",
                "insuranceText", "Insure your journey for");
        JsonObject total = new JsonObject();
        total.add("lowerdeck_seat_nos", lower);
        total.add("upperdeck_seat_nos", upper);
        o.add("TotalSeatList", total);
        o.add("boardingPoints", points(svc, d, "boarding"));
        o.add("titles", new JsonArray());
        return o;
    }

    // ---- users and OTPs ----

    void sendOtp(User u, String to, String... alsoUnder) {
        // A fresh code replaces any earlier one, so only the newest OTP of an account is valid,
        // whichever flow sent it; a pending transfer or e-mail change must be confirmed with that
        // newest code.
        u.otp = digits(6);
        // Logged under the recipient and each non-empty alias, all lower-cased, so lastOtp() finds
        // it by mobile or e-mail.
        otpLog.put(to.toLowerCase(Locale.US), u.otp);
        for (String a : alsoUnder) if (a != null && !a.isEmpty()) otpLog.put(a.toLowerCase(Locale.US), u.otp);
        log("SMS to " + to + ": your OTP is " + u.otp);
    }

    boolean otpMatches(User u, JsonObject r) {
        // The code may come as "otp" or, when that is empty, as "data".
        String given = s(r, "otp").isEmpty() ? s(r, "data") : s(r, "otp");
        // Single use: a match clears the code; a wrong code leaves it in place, with no limit on
        // attempts.
        if (u.otp == null || !u.otp.equals(given)) return false;
        u.otp = null;
        return true;
    }

    JsonObject loginReply(User u, String message) {
        // An existing key is reused, so repeated logins share one key and one logout ends them
        // all.
        if (u.key == null) u.key = newKey();
        JsonObject o = reply(OK, message);
        o.addProperty("key", u.key);
        o.addProperty("mobile", u.mobile);
        o.addProperty("username", u.email);
        o.addProperty("name", u.name());
        // verified is "Y" only for a verified account that also has a mobile; required asks for
        // "mobile" before "otp", so a social login without a mobile gets "mobile".
        o.addProperty("verified", u.verified && !u.mobile.isEmpty() ? "Y" : "N");
        if (!u.verified || u.mobile.isEmpty()) o.addProperty("required", u.mobile.isEmpty() ? "mobile" : "otp");
        return o;
    }

    /**
     * Like loginReply() but always asks for "otp"; the default message names the number as +91-
     * followed by it.
     */
    JsonObject otpReply(User u, String to, String message) {
        if (u.key == null) u.key = newKey();
        JsonObject o = reply(OK, message == null ? "OTP sent to +91-" + to : message);
        o.addProperty("required", "otp");
        o.addProperty("verified", u.verified ? "Y" : "N");
        o.addProperty("key", u.key);
        o.addProperty("mobile", u.mobile);
        return o;
    }

    /**
     * Ten digits beginning 6, 7, 8 or 9; a +91 or 0 prefix, spaces or dashes fail.
     */
    static boolean validMobile(String m) { return m.matches("[6-9][0-9]{9}"); }

    JsonObject signUp(JsonObject r) {
        // Checks run in order (name, e-mail shape, mobile, password of at least 4, matching
        // confirmation) and the first failure is returned.
        String email = s(r, "reg_EmailID"), mobile = s(r, "reg_Mobile"), pw = s(r, "reg_LoginPassword");
        if (s(r, "reg_FName").isEmpty()) return fail("Please enter your name.");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return fail("Please enter a valid email address.");
        if (!validMobile(mobile)) return fail("Please enter a valid mobile number.");
        if (pw.length() < 4) return fail("Password must have at least 4 characters.");
        if (!pw.equals(s(r, "conf_LoginPassword"))) return fail("Passwords do not match.");
        User old = findUser(email);
        // Signing up again with the e-mail of an unverified account reuses that account,
        // overwriting names, mobile and password and sending a new OTP; a verified one blocks it.
        if (old != null && old.verified) return fail("An account with this email already exists.");
        User m = findUser(mobile);
        // A mobile held by a different unverified account does not block the sign-up.
        if (m != null && m != old && m.verified) return fail("An account with this mobile number already exists.");
        User u = old != null ? old : new User();
        if (old == null) { u.id = "U" + (++seq); users.add(u); }
        u.first = s(r, "reg_FName"); u.last = s(r, "reg_LName"); u.email = email; u.mobile = mobile; u.password = pw;
        // New and reused accounts stay unverified until getOTP matches the code sent to the
        // mobile, which is also logged under the e-mail.
        u.verified = false;
        sendOtp(u, mobile, email);
        return otpReply(u, mobile, null);
    }

    JsonObject login(JsonObject r) {
        String type = s(r, "loginType");
        // Empty loginType or "abhibus" in any case is a password login; any other value is a
        // social login keyed by profileEmail.
        if (type.isEmpty() || type.equalsIgnoreCase("abhibus")) {
            User u = findUser(s(r, "EmailID"));
            // EmailID may hold an e-mail or a mobile, as findUser() accepts both.
            if (u == null || !u.password.equals(s(r, "LoginPassword"))) return fail("Invalid email/mobile or password.");
            // An unverified account still gets a key along with a fresh OTP, so it can go on to
            // getOTP.
            if (!u.verified) { sendOtp(u, u.mobile, u.email); return loginReply(u, "OTP sent to +91-" + u.mobile); }
            return loginReply(u, "Logged in successfully.");
        }
        String email = s(r, "profileEmail");
        if (email.isEmpty()) return fail("Could not read your " + type + " profile.");
        User u = findUser(email);
        // A first social login creates an unverified account with an empty mobile and a random
        // password that is never returned, so password login stays closed to it.
        if (u == null) {
            u = new User();
            u.id = "U" + (++seq); u.email = email; u.first = s(r, "profileFirstName"); u.last = s(r, "profileLastName");
            u.gender = s(r, "profilGender"); u.dob = s(r, "profileDOB"); u.mobile = ""; u.password = newKey(); u.verified = false;
            users.add(u);
        }
        // Without a mobile no OTP is sent; loginReply() asks for one, and updateMobile() then
        // sends the code.
        if (!u.verified && !u.mobile.isEmpty()) sendOtp(u, u.mobile, u.email);
        return loginReply(u, null);
    }

    /** getOTP: verifies the account's OTP (method verifyAccount). */
    JsonObject confirmOtp(JsonObject r) {
        User u = byKey(r);
        // Falls back to the mobile when no key is sent or it matches nobody.
        if (u == null) u = findUser(s(r, "mobile"));
        if (u == null) return fail("Session expired. Please try again.");
        // A wrong code returns required "otp" for another try; a right one verifies the account
        // and logs it in.
        if (!otpMatches(u, r)) { JsonObject f = fail("Invalid OTP. Please try again."); f.addProperty("required", "otp"); return f; }
        u.verified = true;
        return loginReply(u, "Your account is verified.");
    }

    /** validateOtp: the forgot-password OTP; on success hands out a reset session. */
    JsonObject validateOtp(JsonObject r) {
        User u = byKey(r);
        // Without a usable key, mobile is tried before e-mail.
        if (u == null) u = findUser(s(r, "mobile").isEmpty() ? s(r, "email") : s(r, "mobile"));
        if (u == null) return fail("Session expired. Please try again.");
        if (!otpMatches(u, r)) { JsonObject f = fail("Invalid OTP. Please try again."); f.addProperty("required", "otp"); return f; }
        // A new reset session replaces any earlier one; only changepasswordnew accepts it, and
        // only once.
        u.resetSession = newKey();
        JsonObject o = reply(OK, "OTP verified. Please set a new password.");
        o.addProperty("required", "password");
        o.addProperty("session_id", u.resetSession);
        o.addProperty("mobile", u.mobile);
        o.addProperty("key", u.key);
        return o;
    }

    JsonObject resendOtp(JsonObject r) {
        User u = byKey(r);
        if (u == null) u = findUser(s(r, "mobile"));
        // Lookup order: key, then mobile, then e-mail.
        if (u == null) u = findUser(s(r, "email"));
        if (u == null) return fail("Account not found.");
        String newMobile = s(r, "newMobileNo");
        // The mobile-change flow's second step (isOldMobileNoOTP "0") resends to the new number
        // only; otherwise the code goes to the account's mobile and is logged under its e-mail
        // too.
        if ("0".equals(s(r, "isOldMobileNoOTP")) && !newMobile.isEmpty()) {
            sendOtp(u, newMobile);
            JsonObject o = reply(OK, "OTP sent to +91-" + newMobile);
            o.addProperty("newMobileNo", newMobile);
            return o;
        }
        sendOtp(u, u.mobile, u.email);
        JsonObject o = otpReply(u, u.mobile, null);
        if (r.has("reference")) o.add("reference", r.get("reference")); // a wallet transfer's OTP resend keeps its reference
        return o;
    }

    JsonObject forgotPassword(JsonObject r) {
        // An e-mail, when given, wins over the mobile.
        String id = s(r, "email").isEmpty() ? s(r, "mobile") : s(r, "email");
        User u = findUser(id);
        if (u == null) return fail("No account found for " + id + ".");
        // An account without a mobile, as a social login creates, gets a key and required "mobile"
        // instead of an OTP.
        if (u.mobile.isEmpty()) { JsonObject o = reply(OK, "Please add your mobile number."); o.addProperty("required", "mobile"); o.addProperty("key", u.key == null ? (u.key = newKey()) : u.key); return o; }
        sendOtp(u, u.mobile, u.email);
        return otpReply(u, u.mobile, "OTP sent to +91-" + u.mobile + " to reset your password.");
    }

    JsonObject resetPassword(JsonObject r) {
        String session = s(r, "session_id");
        User u = null;
        // Scans every account; a blank session never matches, and the session is cleared below so
        // it works once.
        for (User x : users) if (!session.isEmpty() && session.equals(x.resetSession)) u = x;
        if (u == null) return fail("Your reset session has expired. Please try again.");
        String pw = s(r, "new_password");
        if (pw.length() < 4) return fail("Password must have at least 4 characters.");
        if (!pw.equals(s(r, "cnf_password"))) return fail("Passwords do not match.");
        u.password = pw;
        u.resetSession = null;
        // A successful reset also logs the account in, reusing or creating its key.
        return loginReply(u, "Your password has been changed.");
    }

    JsonObject updateMobile(JsonObject r) {
        User u = byKey(r);
        if (u == null) return fail("Session expired. Please login again.");
        String m = s(r, "mobile");
        if (!validMobile(m)) return fail("Please enter a valid mobile number.");
        User other = findUser(m);
        // The account's own number may be sent again; it still becomes unverified and gets a new
        // OTP.
        if (other != null && other != u) return fail("This mobile number is already registered.");
        // Marked unverified before the OTP goes out, so it stays unverified until getOTP matches.
        u.mobile = m;
        u.verified = false;
        sendOtp(u, m, u.email);
        return otpReply(u, m, null);
    }

    JsonObject profile(JsonObject r) {
        User u = byKey(r);
        if (u == null) return fail("Session expired. Please login again.");
        JsonObject o = reply(OK, null);
        // Field names here differ from editProfile's pr_ ones; passengers are sent as
        // addPassenger() stored them.
        o.add("account", obj("firstName", u.first, "lastName", u.last, "emailId", u.email, "phone", u.mobile, "gender", u.gender, "DOB", u.dob));
        o.add("passengers", gson.toJsonTree(u.passengers));
        return o;
    }

    JsonObject editProfile(JsonObject r) {
        User u = byKey(r);
        if (u == null) return fail("Session expired. Please login again.");
        if (s(r, "pr_FName").isEmpty()) return fail("Please enter your name.");
        // Last name and date of birth are overwritten even when sent empty; gender changes only
        // when given.
        u.first = s(r, "pr_FName"); u.last = s(r, "pr_LName"); u.dob = s(r, "pr_DOB");
        if (!s(r, "pr_Gender").isEmpty()) u.gender = s(r, "pr_Gender");
        return reply(OK, "Profile updated successfully.");
    }

    JsonObject changePassword(JsonObject r) {
        User u = byKey(r);
        if (u == null) return fail("Session expired. Please login again.");
        // The current password must match exactly before the new one is checked.
        if (!u.password.equals(s(r, "ch_currentPwd"))) return fail("Current password is incorrect.");
        if (s(r, "ch_newPwd").length() < 4) return fail("Password must have at least 4 characters.");
        if (!s(r, "ch_newPwd").equals(s(r, "ch_confPwd"))) return fail("Passwords do not match.");
        u.password = s(r, "ch_newPwd");
        return reply(OK, "Password changed successfully.");
    }

    JsonObject changeEmail(JsonObject r) {
        User u = byKey(r);
        if (u == null) return fail("Session expired. Please login again.");
        String e = s(r, "newEmail");
        if (!e.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return fail("Please enter a valid email address.");
        User other = findUser(e);
        // findUser() also finds this account by its own address, hence the separate message; the
        // address does not change until verifyChangeEmail.
        if (other != null) return fail(other == u ? "This is already your email address." : "This email is already registered.");
        // The code goes to the current mobile but is also logged under the new and the old e-mail,
        // so lastOtp() finds it by any of the three.
        sendOtp(u, u.mobile, e, u.email);
        JsonObject o = reply(OK, "OTP sent to +91-" + u.mobile + " to confirm the new email.");
        o.addProperty("required", "otp");
        o.addProperty("newEmail", e);
        return o;
    }

    JsonObject verifyChangeEmail(JsonObject r) {
        User u = byKey(r);
        if (u == null) return fail("Session expired. Please login again.");
        String e = s(r, "newEmail");
        // The new e-mail is checked again, since another account may have taken it after
        // changeEmail; only then is the OTP consumed.
        if (e.isEmpty() || findUser(e) != null) return fail("This email cannot be used.");
        if (!otpMatches(u, r)) return fail("Invalid OTP. Please try again.");
        u.email = e;
        JsonObject o = reply(OK, "Your email has been changed to " + e + ".");
        o.addProperty("newEmail", e);
        return o;
    }

    JsonObject changeMobile(JsonObject r) {
        User u = byKey(r);
        if (u == null) return fail("Session expired. Please login again.");
        String m = s(r, "newMobileNo");
        if (!validMobile(m)) return fail("Please enter a valid mobile number.");
        User other = findUser(m);
        if (other != null) return fail(other == u ? "This is already your mobile number." : "This mobile number is already registered.");
        // Step one of two: the code goes to the current number, and verifyUpdateMobile() then
        // sends one to the new number.
        sendOtp(u, u.mobile, u.email);
        JsonObject o = reply(OK, "OTP sent to your current number +91-" + u.mobile + ".");
        o.addProperty("required", "otp");
        o.addProperty("isOldMobileNoOTP", "1");
        o.addProperty("oldMobileNo", u.mobile);
        o.addProperty("newMobileNo", m);
        return o;
    }

    /** Old-number step (isOldMobileNoOTP "1") sends an OTP to the new number; new-number step changes it. */
    JsonObject verifyUpdateMobile(JsonObject r) {
        User u = byKey(r);
        if (u == null) return fail("Session expired. Please login again.");
        String m = s(r, "newMobileNo");
        // Both steps recheck the new number, so it must still be free when each OTP is verified.
        if (!validMobile(m) || findUser(m) != null) return fail("This mobile number cannot be used.");
        if (!otpMatches(u, r)) return fail("Invalid OTP. Please try again.");
        // isOldMobileNoOTP "1" means the code just checked came from the old number; anything else
        // is the new-number step, which changes the mobile but leaves verified as it was.
        if ("1".equals(s(r, "isOldMobileNoOTP"))) {
            sendOtp(u, m);
            JsonObject o = reply(OK, "OTP sent to your new number +91-" + m + ".");
            o.addProperty("required", "otp");
            o.addProperty("isOldMobileNoOTP", "0");
            o.addProperty("newMobileNo", m);
            o.addProperty("oldMobileNo", u.mobile);
            return o;
        }
        u.mobile = m;
        JsonObject o = reply(OK, "Your mobile number has been changed to +91-" + m + ".");
        o.addProperty("mobile", m);
        return o;
    }

    JsonObject logout(JsonObject r) {
        User u = byKey(r);
        // An unknown or missing key still gets Success; clearing the key ends every session that
        // shared it.
        if (u != null) u.key = null;
        return reply(OK, "Logged out.");
    }

    void addPassenger(User u, JsonObject p) {
        // Only names, age and gender are copied, with gender "M" when absent; the id comes from
        // the shared counter, e.g. "P1004".
        JsonObject x = obj("id", "P" + (++seq), "first_name", s(p, "first_name"), "last_name", s(p, "last_name"),
                "age", s(p, "age"), "gender", s(p, "gender").isEmpty() ? "M" : s(p, "gender"));
        u.passengers.add(x);
    }

    JsonObject passengers(JsonObject r) {
        User u = byKey(r);
        if (u == null) return fail("Session expired. Please login again.");
        JsonObject o = reply(OK, null);
        o.add("passengers", gson.toJsonTree(u.passengers));
        return o;
    }

    JsonObject managePassengers(JsonObject r) {
        User u = byKey(r);
        if (u == null) return fail("Session expired. Please login again.");
        String m = s(r, "method"), id = s(r, "passenger_id");
        if ("add".equalsIgnoreCase(m)) {
            // Add takes a passengers_list array or, when that is missing or empty, one passenger
            // from the request's own first_name fields.
            JsonArray list = r.has("passengers_list") && r.get("passengers_list").isJsonArray() ? r.getAsJsonArray("passengers_list") : new JsonArray();
            if (list.size() == 0 && !s(r, "first_name").isEmpty()) list.add(r);
            if (list.size() == 0) return fail("No passengers to add.");
            for (JsonElement e : list) addPassenger(u, e.getAsJsonObject());
            return reply(OK, list.size() + " passenger(s) saved.");
        }
        JsonObject target = null;
        // Delete and update find the passenger by passenger_id; update changes only the keys
        // present in the request.
        for (JsonObject p : u.passengers) if (s(p, "id").equals(id)) target = p;
        if (target == null) return fail("Passenger not found.");
        if ("delete".equalsIgnoreCase(m)) { u.passengers.remove(target); return reply(OK, "Passenger deleted."); }
        if ("update".equalsIgnoreCase(m)) {
            for (String k : new String[]{"first_name", "last_name", "age", "gender"}) if (r.has(k)) target.addProperty(k, s(r, k));
            return reply(OK, "Passenger updated.");
        }
        return fail("Unknown action.");
    }

    // ---- fares, coupons, discounts ----

    JsonObject coupon(String code) {
        for (JsonElement e : seed.getAsJsonArray("coupons")) if (s(e.getAsJsonObject(), "code").equalsIgnoreCase(code)) return e.getAsJsonObject();
        return null;
    }

    static double couponDiscount(JsonObject c, double fare) {
        // Returns -1 when the fare is under minFare, which callers treat as not applicable;
        // otherwise flat or percent, capped by max, rounded to whole rupees and never above the
        // fare: 10% with max 100 on 1450 gives 100, and flat 50 on 30 gives 30.
        if (fare < num(s(c, "minFare"))) return -1;
        double d = c.has("flat") ? num(s(c, "flat")) : fare * num(s(c, "percent")) / 100;
        if (c.has("max")) d = Math.min(d, num(s(c, "max")));
        return Math.min(Math.round(d), fare);
    }

    JsonObject validateCoupon(JsonObject r) {
        JsonObject c = coupon(s(r, "couponcode"));
        // The fare is taken as sent in totalfare; validating records nothing.
        if (s(r, "couponcode").isEmpty()) return fail("Please enter a coupon code.");
        if (c == null) return fail("Invalid coupon code.");
        double fare = num(s(r, "totalfare")), d = couponDiscount(c, fare);
        if (d < 0) return fail("This coupon needs a fare of at least Rs " + s(c, "minFare") + ".");
        JsonObject o = reply(OK, "Coupon " + s(c, "code").toUpperCase(Locale.US) + " applied. You save Rs " + fmt(d) + ".");
        o.addProperty("discount", fmt(d));
        return o;
    }

    double operatorDiscount(JsonObject svc, double baseFare) {
        // Percentage from the operator's discountPercent on the base fare, rounded: 5% of 900 is
        // 45; no operator entry gives 0.
        return Math.round(baseFare * num(s(operator(svc), "discountPercent")) / 100);
    }

    JsonObject discounts(JsonObject r) {
        // The id is read from serviceid or serviceId and jdate is empty, so it must be a dated
        // serviceKey for serviceOf() to find the service.
        Object[] sv = serviceOf(s(r, "serviceid").isEmpty() ? s(r, "serviceId") : s(r, "serviceid"), "");
        if (sv == null) return fail("Service not found.");
        // baseFare, or totalAmt when baseFare is not positive.
        double base = num(s(r, "baseFare"));
        if (base <= 0) base = num(s(r, "totalAmt"));
        double d = operatorDiscount((JsonObject) sv[0], base);
        JsonObject o = reply(OK, d > 0 ? "Operator discount of Rs " + fmt(d) + " applied." : "No discount on this service.");
        o.addProperty("operator_discount", fmt(d));
        o.addProperty("discount", fmt(d));
        return o;
    }

    // ---- wallet ----

    double cap() { return num(s(seed, "promoCapPerBooking")); }

    /**
     * Usable wallet money for a fare: all non-promotional plus promotional up to the cap, never
     * above the fare; non-promo 200, promo 150, cap 100 and fare 250 give min(250, 300) = 250.
     */
    double eligible(User u, double fare) { return Math.min(fare, u.nonpromo + Math.min(u.promo, cap())); }

    void txn(User u, String mode, double amount, String description, String reference, String type) {
        // Callers change the balances first, so each entry records the balance after itself; ids
        // come from the shared counter and grow over time, which wallet() relies on.
        String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US));
        u.txns.add(0, obj("transaction_id", String.valueOf(++seq), "transaction_mode", "+".equals(mode) ? "Credit" : "Debit", "transaction_type", mode,
                "amount", fmt(amount), "description", description, "reference", reference, "create_date", now, "wtCreatedDt", now,
                "status", OK, "type", type, "wallet_balance", fmt(u.promo + u.nonpromo), "mainBalance", fmt(u.nonpromo),
                "promoBalance", fmt(u.promo), "expiry", "0000-00-00"));
    }

    /** Takes the amount from the wallet: promotional cash first (up to the per-booking cap), then the rest. */
    void debit(User u, double amount, String description, String reference) {
        // With the eligible() numbers, a debit of 250 takes 100 from promo (leaving 50) and 150
        // from non-promo (leaving 50).
        double fromPromo = Math.min(amount, Math.min(u.promo, cap()));
        u.promo -= fromPromo;
        u.nonpromo -= amount - fromPromo;
        txn(u, "-", amount, description, reference, "Booking");
    }

    /**
     * Adds the three balances as formatted strings to a reply, after transfers, voucher redeems
     * and balance checks.
     */
    JsonObject balances(User u, JsonObject o) {
        o.addProperty("wallet_balance", fmt(u.promo + u.nonpromo));
        o.addProperty("promo_balance", fmt(u.promo));
        o.addProperty("nonpromo_balance", fmt(u.nonpromo));
        o.addProperty("promo_title", "Promotional balance can be used for bus bookings only.");
        o.addProperty("nonpromo_title", "Non-promotional balance");
        o.addProperty("promo_enabled", "1");
        // wallet_check is "1" whenever any balance is left.
        o.addProperty("wallet_check", u.promo + u.nonpromo > 0 ? "1" : "0");
        return o;
    }

    JsonObject wallet(JsonObject r) {
        User u = byKey(r);
        if (u == null) return fail("Session expired. Please login again.");
        // With no transactions the message says so; otherwise it is left out.
        JsonObject o = reply(OK, u.txns.isEmpty() ? "No transactions to display." : null);
        o.addProperty("wallet_balance", fmt(u.promo + u.nonpromo));
        // Full load without mode; "refresh" gives the entries newer than transaction_id, "load" the older ones.
        JsonArray history = new JsonArray();
        // transaction_id and mode page through history, which is newest first: with ids 1010, 1005
        // and 1003, refresh from 1005 gives 1010, and load (any other mode) gives 1003.
        long from = (long) num(s(r, "transaction_id"));
        for (JsonObject t : u.txns) {
            long id = Long.parseLong(s(t, "transaction_id"));
            if (s(r, "mode").isEmpty() || ("refresh".equalsIgnoreCase(s(r, "mode")) ? id > from : id < from)) history.add(t);
        }
        o.add("history", history);
        o.add("promotional", obj("balance", fmt(u.promo), "show", "1", "title", "Promotional Balance"));
        o.add("non_promotional", obj("balance", fmt(u.nonpromo), "show", "1", "title", "NonPromotional Balance"));
        JsonObject am = seed.getAsJsonObject("addMoney");
        o.addProperty("transfer", "1");
        o.addProperty("canLoadMore", "0");
        o.addProperty("min_AddValue", s(am, "min"));
        o.addProperty("max_AddValue", s(am, "max"));
        o.addProperty("enable_AddMoney", "1");
        return o;
    }

    /** AbhiCash: balance, voucher redeem and send money, told apart by method and the fields set. */
    JsonObject abhiCash(JsonObject r) {
        User u = byKey(r);
        if (u == null) return fail("Session expired. Please login again.");
        String m = s(r, "method");
        // Voucher redeem takes two calls: this one only checks the code and sends an OTP; the code
        // is not kept, so verifyOTP needs voucher_number again.
        if ("validateRedeemvoucher".equalsIgnoreCase(m)) {
            String code = s(r, "voucher_number");
            if (voucher(code) == null) return fail("Invalid voucher code.");
            if (usedVouchers.contains(code.toUpperCase(Locale.US))) return fail("This voucher has already been redeemed.");
            sendOtp(u, u.mobile, u.email);
            JsonObject o = reply(OK, "OTP sent to +91-" + u.mobile + " to redeem the voucher.");
            o.addProperty("required", "otp");
            return o;
        }
        if ("sendmoneynow".equalsIgnoreCase(m)) {
            User to = findUser(s(r, "mobile"));
            double amount = num(s(r, "amount"));
            if (to == null) return fail("No account is registered with +91-" + s(r, "mobile") + ".");
            if (to == u) return fail("You cannot send money to yourself.");
            if (amount <= 0) return fail("Please enter a valid amount.");
            // Only non-promotional money can be sent, and the amount is checked again when the OTP
            // is verified.
            if (amount > u.nonpromo) return fail("Insufficient balance. You can send up to Rs " + fmt(u.nonpromo) + ".");
            String ref = "TR" + digits(8);
            // Stored under a random TR reference with the recipient's mobile as it is now; nothing
            // moves until verifyOTP.
            transfers.put(ref, obj("from", u.id, "to", to.mobile, "amount", fmt(amount), "comment", s(r, "comment")));
            sendOtp(u, u.mobile, u.email);
            JsonObject o = reply(OK, "OTP sent to +91-" + u.mobile + " to confirm the transfer.");
            o.addProperty("required", "otp");
            o.addProperty("reference", ref);
            return o;
        }
        if ("verifyOTP".equalsIgnoreCase(m)) {
            // A reference selects a transfer; without one, voucher_number selects a voucher
            // redeem.
            JsonObject t = transfers.get(s(r, "reference"));
            String code = s(r, "voucher_number");
            if (t == null && code.isEmpty()) return fail("Nothing to verify.");
            if (t != null && !s(t, "from").equals(u.id)) return fail("Transfer not found.");
            // A wrong OTP leaves the pending transfer in place for another try.
            if (!otpMatches(u, r)) { JsonObject f = fail("Invalid OTP. Please try again."); f.addProperty("required", "otp"); return f; }
            if (t != null) {
                // Removed before the checks below, so a transfer whose recipient is gone or whose
                // sender's balance has dropped is discarded, not kept.
                transfers.remove(s(r, "reference"));
                User to = findUser(s(t, "to"));
                double amount = num(s(t, "amount"));
                if (to == null || amount > u.nonpromo) return fail("Transfer could not be completed.");
                u.nonpromo -= amount;
                to.nonpromo += amount;
                txn(u, "-", amount, "Sent to " + to.mobile + (s(t, "comment").isEmpty() ? "" : ": " + s(t, "comment")), s(r, "reference"), "Transfer");
                txn(to, "+", amount, "Received from " + u.mobile, s(r, "reference"), "Transfer");
                return balances(u, reply(OK, "Rs " + fmt(amount) + " sent to +91-" + to.mobile + "."));
            }
            JsonObject v = voucher(code);
            // Each voucher can be redeemed once, whatever the case of the code, and its amount
            // goes to the promotional balance.
            if (v == null || usedVouchers.contains(code.toUpperCase(Locale.US))) return fail("This voucher cannot be redeemed.");
            usedVouchers.add(code.toUpperCase(Locale.US));
            double amount = num(s(v, "amount"));
            u.promo += amount;
            txn(u, "+", amount, "Voucher " + code.toUpperCase(Locale.US) + " redeemed", code.toUpperCase(Locale.US), "Promotional");
            return balances(u, reply(OK, "Rs " + fmt(amount) + " has been added to your wallet."));
        }
        // Balance (method getwalletbalance or none): what can be used on this booking.
        JsonObject o = balances(u, reply(OK, null));
        // Without a service and seats the fare is ticketFare, or totalAmt when that is not
        // positive.
        double fare = num(s(r, "ticketFare"));
        if (fare <= 0) fare = num(s(r, "totalAmt"));
        // for the service and seats sent: what booking() charges, fare and tax less the operator discount
        Object[] sv = serviceOf(s(r, "serviceId"), "");
        // Seat names must match exactly, so "L1,L2" counts both seats but "L1, L2" counts only L1.
        List<String> picked = java.util.Arrays.asList(s(r, "seatsSelected").split(","));
        double base = 0, tax = 0;
        if (sv != null) for (JsonObject st : seats((JsonObject) sv[0])) if (picked.contains(s(st, "name"))) { base += num(s(st, "fare")); tax += num(s(st, "tax")); }
        // E.g. two seats of 450 with tax 23 each and a 5% operator: 900 + 46 - 45 = 901.
        if (base > 0) fare = base + tax - operatorDiscount((JsonObject) sv[0], base);
        // With no fare at all, the whole usable balance is reported instead.
        o.addProperty("eligible_balance", fmt(fare > 0 ? eligible(u, fare) : u.nonpromo + Math.min(u.promo, cap())));
        return o;
    }

    JsonObject voucher(String code) {
        for (JsonElement e : seed.getAsJsonArray("vouchers")) if (s(e.getAsJsonObject(), "code").equalsIgnoreCase(code)) return e.getAsJsonObject();
        return null;
    }

    JsonObject addMoney(JsonObject r) {
        User u = byKey(r);
        if (u == null) return fail("Please login to add money.");
        JsonObject am = seed.getAsJsonObject("addMoney");
        double amount = num(s(r, "amount"));
        // Inclusive bounds from the seed's addMoney min and max.
        if (amount < num(s(am, "min")) || amount > num(s(am, "max")))
            return fail("Amount should be between Rs " + s(am, "min") + " and Rs " + s(am, "max") + ".");
        // The wallet is credited only when setPaid() marks this order paid.
        Order o = newOrder("addmoney", u);
        o.amount = amount;
        o.pay = amount;
        return orderReply(o, "Proceed to payment.");
    }

    // ---- booking and payment ----

    Order newOrder(String kind, User u) {
        Order o = new Order();
        // Order ids come from the shared counter; the reference is eight random digits, and the
        // payment pages and findOrder() accept it too.
        o.id = "ORD" + (++seq);
        o.reference = "REF" + digits(8);
        o.kind = kind;
        o.user = u;
        orders.put(o.id, o);
        lastOrderId = o.id;
        return o;
    }

    JsonObject orderReply(Order o, String message) {
        JsonObject x = reply(OK, message);
        x.addProperty("order_id", o.id);
        x.addProperty("reference", o.reference);
        // amount here is pay, what remains for the gateway; paymentStatus() overwrites it with the
        // total.
        x.addProperty("amount", fmt(o.pay));
        x.addProperty("api", "AB");
        return x;
    }

    boolean hold(Ticket t) {
        Map<String, Ticket> m = booked(t.svc, t.date);
        // All or nothing: every seat is checked before any is taken, and a seat already mapped to
        // this same ticket does not count as taken, so calling it again for one ticket succeeds.
        for (Seat st : t.seats) if (m.containsKey(st.name) && m.get(st.name) != t) return false;
        for (Seat st : t.seats) m.put(st.name, t);
        return true;
    }

    void release(Ticket t, List<Seat> which) {
        Map<String, Ticket> m = booked(t.svc, t.date);
        // Only entries that still point at this ticket are removed, so a seat another ticket has
        // since taken stays with it.
        for (Seat st : which) if (m.get(st.name) == t) m.remove(st.name);
    }

    JsonObject booking(JsonObject r) {
        Object[] sv = serviceOf(s(r, "serviceId"), s(r, "jdate"));
        if (sv == null) return fail("Service not found.");
        JsonObject svc = (JsonObject) sv[0];
        LocalDate d = (LocalDate) sv[1];
        // A departure earlier than now fails.
        if (departure(svc, d).isBefore(LocalDateTime.now())) return fail("This bus has already departed.");
        // No key or an unknown key gives a guest booking: allowed, but without wallet use.
        User u = byKey(r);
        List<String> names = new ArrayList<>();
        // Brackets and blanks are stripped, so "[L1, L2]" and "L1,L2" give the same two seats.
        for (String n : s(r, "selectedSeats").replace("[", "").replace("]", "").split(",")) if (!n.trim().isEmpty()) names.add(n.trim());
        JsonArray pax = r.has("passengers") && r.get("passengers").isJsonArray() ? r.getAsJsonArray("passengers") : new JsonArray();
        int max = seed.getAsJsonObject("layouts").getAsJsonObject(s(svc, "layout")).get("maxSeats").getAsInt();
        if (names.isEmpty()) return fail("Please select at least one seat.");
        if (names.size() > max) return fail("You can book at most " + max + " seats.");
        // Passenger i goes with seat i, so the passengers array must have one entry per seat, in
        // the same order.
        if (pax.size() != names.size()) return fail("Please enter the details of every passenger.");
        String email = s(r, "EmailID"), mobile = s(r, "mobileNo");
        if (email.isEmpty() && u != null) email = u.email;
        if (mobile.isEmpty() && u != null) mobile = u.mobile;
        // Contact details fall back to the account's; a guest must send a valid mobileNo.
        if (!validMobile(mobile)) return fail("Please enter a valid mobile number.");
        Map<String, JsonObject> layout = new LinkedHashMap<>();
        for (JsonObject st : seats(svc)) layout.put(s(st, "name"), st);
        Ticket t = new Ticket();
        t.svc = svc; t.date = d; t.user = u; t.email = email; t.mobile = mobile;
        // boardingPointId may carry more after '^'; only the part before it is used, and an
        // unknown id becomes the first boarding point.
        t.boardingId = s(boardingPoint(svc, s(r, "boardingPointId").split("\\^")[0]), "id");
        double base = 0, tax = 0;
        for (int i = 0; i < names.size(); i++) {
            JsonObject st = layout.get(names.get(i));
            if (st == null) return fail("Seat " + names.get(i) + " does not exist on this bus.");
            JsonObject p = pax.get(i).getAsJsonObject();
            Seat seat = new Seat();
            seat.name = names.get(i); seat.type = s(st, "type"); seat.fare = num(s(st, "fare")); seat.tax = num(s(st, "tax"));
            seat.pname = (s(p, "adultname") + " " + s(p, "lastname")).trim(); seat.gender = s(p, "gender"); seat.age = s(p, "adultage");
            if (seat.pname.isEmpty()) return fail("Please enter the name of every passenger.");
            base += seat.fare; tax += seat.tax;
            t.seats.add(seat);
        }
        // couponCode wins over couponcode; an unknown code or one below its minimum fare fails the
        // whole booking. The coupon is tested against fare plus tax, the operator discount against
        // the base fare only.
        String code = s(r, "couponCode").isEmpty() ? s(r, "couponcode") : s(r, "couponCode");
        if (!code.isEmpty()) {
            JsonObject c = coupon(code);
            double cd = c == null ? -1 : couponDiscount(c, base + tax);
            if (cd < 0) return fail("Coupon " + code + " is not valid for this booking.");
            t.discount += cd;
        }
        t.discount += operatorDiscount(svc, base);
        // Insurance is the service's per-seat amount times the seat count.
        if ("1".equals(s(r, "Insurancecheck"))) t.insurance = num(s(svc, "insurance")) * names.size();
        // Two seats at 450 with tax 23, a 5% operator discount and insurance 15 each give 900 + 46
        // + 30 - 45 = 931; the total never goes below 0.
        double total = Math.max(0, base + tax + t.insurance - t.discount);
        // Seats are held before the order exists, so a clash leaves no order behind.
        if (!hold(t)) return fail("Sorry, one or more of the selected seats were just booked. Please choose other seats.");
        Order o = newOrder("booking", u);
        o.ticket = t;
        t.orderId = o.id;
        o.amount = total;
        // Any non-empty walletcheck turns wallet use on for a logged-in user; the amount is only
        // set aside here and taken in confirm().
        if (u != null && !s(r, "walletcheck").isEmpty()) t.walletUse = eligible(u, total);
        // Continuing the example: with 200 of usable wallet money, pay is 731.
        o.pay = Math.round((total - t.walletUse) * 100) / 100.0;
        log("order " + o.id + " (" + o.reference + "): seats " + names + " on " + serviceKey(svc, d) + ", total Rs " + fmt(total)
                + ", wallet Rs " + fmt(t.walletUse) + ", to pay Rs " + fmt(o.pay));
        // Nothing left to pay, as when the wallet covers it all, confirms at once and the reply
        // already carries the PNR.
        if (o.pay <= 0) {
            confirm(o);
            return orderReply(o, "Your ticket is booked. PNR " + t.pnr + ".");
        }
        return orderReply(o, "Seats held. Proceed to payment.");
    }

    void confirm(Order o) {
        Ticket t = o.ticket;
        if (t.walletUse > 0 && t.user != null) {
            // Capped again by the balance at confirmation, which may differ from the balance at
            // booking().
            t.walletUse = Math.min(t.walletUse, eligible(t.user, t.walletUse));
            debit(t.user, t.walletUse, "Ticket booking " + o.id, o.reference);
        }
        o.status = "paid";
        t.status = "booked";
        // The PNR is "AB" and eight random digits.
        t.pnr = "AB" + digits(8);
        log("ticket " + t.pnr + " booked for order " + o.id + "; sent to " + t.email + " / " + t.mobile);
    }

    /** The billing stand-in page: paid orders go on to /mobile, unpaid ones fail. */
    String paymentPage(JsonObject r) {
        // Looks the order up by order_id, then by reference.
        Order o = findOrder(s(r, "order_id"));
        if (o == null) o = findOrder(s(r, "reference"));
        String base = url();
        if (o == null) return base + "/ticketstatus?bookingstatus=invalid&reference=" + s(r, "reference");
        // A paid order goes to /mobile, which handle() titles as a success.
        if ("paid".equals(o.status)) return base + "/mobile";
        // Reaching the page while still pending is what fails an order, and its seats go back to
        // inventory; an order already failed stays failed and is sent the same way.
        if ("pending".equals(o.status)) {
            o.status = "failed";
            if (o.ticket != null) { o.ticket.status = "failed"; release(o.ticket, o.ticket.seats); }
            log("order " + o.id + " not paid; marked failed");
        }
        // Add-money and booking orders land on different pages, both titled "Payment not
        // completed" by handle().
        return "addmoney".equals(o.kind) ? base + "/paymentstatus?reference=" + o.reference
                : base + "/ticketstatus?bookingstatus=1123&reference=" + o.reference; // 1123: the app's "booking not completed" case
    }

    JsonObject paymentStatus(JsonObject r) {
        Order o = findOrder(s(r, "order_id"));
        if (o == null) o = findOrder(s(r, "reference"));
        if (o == null) return fail("Order not found.");
        // Status is Success only for a paid order; the messages differ for wallet top-ups and
        // tickets.
        JsonObject x = "paid".equals(o.status)
                ? orderReply(o, "addmoney".equals(o.kind) ? "Rs " + fmt(o.amount) + " has been added to your wallet." : "Your ticket " + o.ticket.pnr + " is booked.")
                : orderReply(o, "Your payment was not completed.");
        if (!"paid".equals(o.status)) x.addProperty("status", FAIL);
        // The amount reported is the order total, not what was left to pay.
        x.addProperty("amount", fmt(o.amount));
        return x;
    }

    // ---- tickets ----

    Ticket ticket(String pnr) {
        // PNRs compare ignoring case; unpaid tickets have no PNR and never match.
        for (Order o : orders.values()) if (o.ticket != null && pnr != null && pnr.equalsIgnoreCase(o.ticket.pnr)) return o.ticket;
        return null;
    }

    /**
     * Seats not yet cancelled, in booking order.
     */
    List<Seat> active(Ticket t) {
        List<Seat> a = new ArrayList<>();
        for (Seat st : t.seats) if (!st.cancelled) a.add(st);
        return a;
    }

    /**
     * Comma-joined with no spaces, in seat order.
     */
    static String seatNames(List<Seat> l) {
        List<String> n = new ArrayList<>();
        for (Seat st : l) n.add(st.name);
        return String.join(",", n);
    }

    /**
     * Fares of the given seats, with their tax when withTax is set; ticket and trip totals pass
     * all seats, cancelled ones too.
     */
    double sum(List<Seat> l, boolean withTax) {
        double x = 0;
        for (Seat st : l) x += st.fare + (withTax ? st.tax : 0);
        return x;
    }

    /**
     * One entry per given seat; callers pass active seats except for a fully cancelled trip.
     */
    JsonArray paxDetails(Ticket t, List<Seat> l) {
        JsonArray a = new JsonArray();
        for (Seat st : l) a.add(obj("Passenger_Name", st.pname, "Seat_Num", st.name, "GENDER_TYPE", st.gender, "Age", st.age, "ticket", t.pnr));
        return a;
    }

    JsonObject ticketDetails(JsonObject r) {
        Order o = findOrder(s(r, "order_id"));
        if (o == null || o.ticket == null) return fail("Booking not found.");
        // Looked up by order id only, and only paid bookings have details.
        if (!"paid".equals(o.status)) return fail("This booking was not completed.");
        Ticket t = o.ticket;
        JsonObject svc = t.svc, bp = boardingPoint(svc, t.boardingId), op = operator(svc);
        List<Seat> act = active(t);
        // Fare and tax sum every seat, cancelled ones too, while the seat list and passengers show
        // active seats only; reporting time is 15 minutes before the boarding point's time.
        JsonObject g = obj("PNR", t.pnr, "history_id", t.orderId, "operator_Name", s(op, "name"), "from", stationName(s(svc, "source")),
                "to", stationName(s(svc, "destination")), "sourceid", s(svc, "source"), "destinationid", s(svc, "destination"),
                "journeyDate", t.date.format(DMY), "departure_Time", s(svc, "depart"),
                "reporting_Time", clock(svc, t.date, bp.get("offset").getAsInt() - 15), "boarding_At", s(bp, "name"),
                "landmark", s(bp, "landmark"), "layouttype", s(svc, "busType"), "selectedSeats", seatNames(act),
                "fare", fmt(sum(t.seats, false)), "serviceTaxAmt", fmt(sum(t.seats, true) - sum(t.seats, false)),
                "discount", fmt(t.discount), "insuranceAmt", fmt(t.insurance), "abhicash", fmt(t.walletUse),
                "custPhoneNumber", t.mobile, "passenger1", t.seats.get(0).pname);
        g.add("passengerdetails", paxDetails(t, act));
        JsonObject x = reply(OK, null);
        JsonArray list = new JsonArray();
        list.add(g);
        x.add("ticketList", list);
        return x;
    }

    /** The app's trip type keys: "0" upcoming, "1" past, "2" cancelled. */
    String tripType(Ticket t) {
        // A ticket with every seat cancelled is "2" whatever its date; otherwise a departure
        // already passed makes it "1".
        if (active(t).isEmpty()) return "2";
        return departure(t.svc, t.date).isBefore(LocalDateTime.now()) ? "1" : "0";
    }

    JsonObject trip(Ticket t) {
        JsonObject svc = t.svc, bp = boardingPoint(svc, t.boardingId);
        // A fully cancelled trip lists all its seats; otherwise only the active ones are listed.
        List<Seat> shown = active(t).isEmpty() ? t.seats : active(t);
        // totalAmount covers all seats, cancelled included, plus insurance less discount; dates
        // use dd-MMM-yyyy here.
        JsonObject x = obj("ticketNo", t.pnr, "history_id", t.orderId, "type", tripType(t), "source", stationName(s(svc, "source")),
                "destination", stationName(s(svc, "destination")), "sourceid", s(svc, "source"), "destinationid", s(svc, "destination"),
                "journeyDate", t.date.format(DMMMY), "startTime", s(svc, "depart"), "boardingPlace", s(bp, "name"),
                "boardingTime", clock(svc, t.date, bp.get("offset").getAsInt()), "reportingTime", clock(svc, t.date, bp.get("offset").getAsInt() - 15),
                "landmark", s(bp, "landmark"), "busType", s(svc, "busType"), "operatorName", s(operator(svc), "name"),
                "name", t.seats.get(0).pname, "phone_number", t.mobile, "selectedSeats", seatNames(shown),
                "totalAmount", fmt(Math.max(0, sum(t.seats, true) + t.insurance - t.discount)), "serviceTaxAmount", fmt(sum(t.seats, true) - sum(t.seats, false)),
                "discountAmt", fmt(t.discount), "insuranceAmt", fmt(t.insurance), "abhicash", fmt(t.walletUse));
        x.add("passengerdetails", paxDetails(t, shown));
        return x;
    }

    JsonObject latestTrips(JsonObject r) {
        User u = byKey(r);
        if (u == null) return fail("Session expired. Please login again.");
        JsonArray all = new JsonArray(), up = new JsonArray(), past = new JsonArray(), canc = new JsonArray();
        String mode = s(r, "mode");
        // Only the full load (no mode) and refresh are served; any other mode, such as load,
        // returns empty lists with canLoadMore "0".
        if (mode.isEmpty() || mode.equalsIgnoreCase("refresh")) {
            List<Order> list = new ArrayList<>(orders.values());
            // Newest order first, so refresh can stop at the tab's newest stored trip.
            Collections.reverse(list);
            for (Order o : list) {
                // refresh: only the trips of the tab's type newer than its newest stored one (tripUniqueId)
                if (!mode.isEmpty() && o.id.equals(s(r, "tripUniqueId"))) break;
                Ticket t = o.ticket;
                // Unpaid tickets are skipped; a ticket counts as the user's when the account
                // booked it or its mobile equals the account's, so guest bookings made with that
                // number count too.
                if (t == null || t.pnr == null || !(t.user == u || u.mobile.equals(t.mobile))) continue;
                String type = tripType(t);
                // Refresh also keeps only trips of the requested type.
                if (!mode.isEmpty() && !type.equals(s(r, "type"))) continue;
                JsonObject tr = trip(t);
                all.add(tr);
                (type.equals("0") ? up : type.equals("1") ? past : canc).add(tr.deepCopy());
            }
        }
        // trips holds every trip; upcoming, past and cancelled hold separate copies split by
        // tripType().
        JsonObject o = reply(OK, all.size() == 0 ? "No trips to display." : null);
        o.add("trips", all);
        o.add("upcoming", up);
        o.add("past", past);
        o.add("cancelled", canc);
        o.addProperty("canLoadMore", "0");
        return o;
    }

    JsonObject resendTicket(JsonObject r) {
        // The target is send_to_email, else send_to_mobile, else the ticket's mobile; the sending
        // is only logged.
        Ticket t = ticket(s(r, "ticket_no").isEmpty() ? s(r, "ticket_num") : s(r, "ticket_no"));
        if (t == null) return fail("Ticket not found.");
        String to = !s(r, "send_to_email").isEmpty() ? s(r, "send_to_email") : !s(r, "send_to_mobile").isEmpty() ? s(r, "send_to_mobile") : t.mobile;
        log("ticket " + t.pnr + " resent to " + to);
        return reply(OK, "Ticket " + t.pnr + " has been sent to " + to + ".");
    }

    Ticket ticketFor(JsonObject r) {
        Ticket t = ticket(s(r, "ticket_num").isEmpty() ? s(r, "ticket_no") : s(r, "ticket_num"));
        if (t == null) return null;
        String phone = s(r, "phonenum"), key = s(r, "key");
        // The caller owns the ticket through the session key of its booking account or by sending
        // the ticket's mobile as phonenum; otherwise no ticket is returned.
        boolean owner = t.user != null && !key.isEmpty() && key.equals(t.user.key);
        return owner || phone.equals(t.mobile) ? t : null;
    }

    /** Refund for these seats now: what was paid for them (fare, tax, share of discount) times the policy percentage. */
    double refund(Ticket t, List<Seat> which) {
        // Each seat takes an equal share of the ticket's discount and insurance. Two-seat ticket,
        // discount 45, insurance 30, cancelling one 450 + 23 seat: 473 - 22.5 + 15 = 465.5, at 50%
        // 232.75, floored to 232. Cancelling seats one by one at the same percentage adds up to
        // the same as all at once.
        double paid = sum(which, true) - t.discount * which.size() / t.seats.size() + t.insurance * which.size() / t.seats.size();
        return Math.floor(Math.max(0, paid) * refundPercent(t.svc, t.date) / 100);
    }

    JsonObject cancelTicket(JsonObject r) {
        // A preview only: nothing changes until confirmcancellation.
        Ticket t = ticketFor(r);
        if (t == null) return fail("No ticket found for this ticket number and mobile number.");
        List<Seat> act = active(t);
        if (act.isEmpty()) return fail("This ticket has already been cancelled.");
        if (departure(t.svc, t.date).isBefore(LocalDateTime.now())) return fail("This bus has already departed; the ticket cannot be cancelled.");
        JsonObject svc = t.svc, bp = boardingPoint(svc, t.boardingId);
        // The refund assumes every active seat is cancelled, at the policy percentage that applies
        // now.
        double paid = sum(act, true), ref = refund(t, act);
        // cancellationcharges is the collected amount less the refund, with the whole ticket's
        // insurance and discount set against the active seats.
        JsonObject d = obj("ticketnumber", t.pnr, "Ticket_key", t.orderId, "Name", act.get(0).pname, "GenderType", act.get(0).gender,
                "operatorname", s(operator(svc), "name"), "source_name", stationName(s(svc, "source")), "dest_name", stationName(s(svc, "destination")),
                "Journey_Date", t.date.format(DMY), "Bus_Start_Time", s(svc, "depart"), "boarding_time", clock(svc, t.date, bp.get("offset").getAsInt()),
                "reportingTime", clock(svc, t.date, bp.get("offset").getAsInt() - 15), "Boarding_Place_Name", s(bp, "name"), "landmark", s(bp, "landmark"),
                "layouttype", s(svc, "busType"), "Adult_Seats", seatNames(act), "Original_Amount", fmt(sum(act, false)),
                "Service_Tax_Amount", fmt(paid - sum(act, false)), "Collect_amt", fmt(Math.max(0, paid + t.insurance - t.discount)),
                "Discount_Amt", fmt(t.discount), "insuranceAmt", fmt(t.insurance), "abhicash", fmt(t.walletUse),
                "cancellationcharges", fmt(Math.max(0, paid + t.insurance - t.discount - ref)), "abhibuscharges", "0", "api_Key", "AB");
        JsonObject o = reply(OK, null);
        o.add("ticketdetails", d);
        o.add("passengerdetails", paxDetails(t, act));
        o.add("Cancellationdetails", cancellationInfo(svc, fmt(ref)));
        o.addProperty("addon", "");
        return o;
    }

    JsonObject confirmCancel(JsonObject r) {
        Ticket t = ticketFor(r);
        if (t == null) return fail("No ticket found for this ticket number and mobile number.");
        List<Seat> act = active(t), which = new ArrayList<>();
        JsonObject x = reply(OK, null);
        x.addProperty("ticket_num", t.pnr);
        // An already cancelled ticket gets fail but still the ticket number and
        // is_already_cancelled "yes".
        if (act.isEmpty()) { x.addProperty("status", FAIL); x.addProperty("message", "This ticket has already been cancelled."); x.addProperty("is_already_cancelled", "yes"); return x; }
        if (departure(t.svc, t.date).isBefore(LocalDateTime.now())) return fail("This bus has already departed; the ticket cannot be cancelled.");
        String req = s(r, "cancel_seats");
        // Names in cancel_seats match active seats ignoring case and blanks; unknown or repeated
        // names are skipped, and an empty cancel_seats means every active seat.
        for (String n : req.split(",")) for (Seat st : act) if (st.name.equalsIgnoreCase(n.trim()) && !which.contains(st)) which.add(st);
        if (req.isEmpty()) which.addAll(act);
        if (which.isEmpty()) return fail("Please select the seats to cancel.");
        // A partial cancel needs the service's partial field to be "1".
        if (which.size() < act.size() && !"1".equals(s(t.svc, "partial"))) return fail("This operator does not allow partial cancellation.");
        double ref = refund(t, which);
        for (Seat st : which) st.cancelled = true;
        // Cancelled seats return to inventory, so search and the seat layout show them free.
        release(t, which);
        t.refunded += ref;
        // Wallet refunds need add_to_wallet "Y" and an account; otherwise the refund to the
        // payment source is only reported.
        boolean toWallet = "Y".equalsIgnoreCase(s(r, "add_to_wallet")) && t.user != null;
        if (toWallet && ref > 0) { t.user.nonpromo += ref; txn(t.user, "+", ref, "Refund for ticket " + t.pnr, t.pnr, "Refund"); }
        log("ticket " + t.pnr + ": cancelled " + seatNames(which) + ", refund Rs " + fmt(ref) + (toWallet ? " to wallet" : " to source"));
        x.addProperty("message", "Seat(s) " + seatNames(which) + " cancelled. Rs " + fmt(ref) + " will be refunded" + (toWallet ? " to your wallet." : " to your payment source."));
        x.addProperty("cancelled_seats", seatNames(which));
        x.addProperty("adult_Seats", seatNames(active(t)));
        x.addProperty("return_amount", fmt(ref));
        x.addProperty("is_already_cancelled", "no");
        if (!active(t).isEmpty()) x.addProperty("newPNR", t.pnr); // the seats left keep the PNR
        x.addProperty("mobile", t.mobile);
        x.addProperty("name", t.seats.get(0).pname);
        x.addProperty("journey_Date", t.date.format(DMY));
        x.addProperty("source_Id", s(t.svc, "source"));
        x.addProperty("destination_Id", s(t.svc, "destination"));
        return x;
    }

    JsonObject comments(JsonObject r) {
        String text = s(r, "comments").isEmpty() ? s(r, "comment") : s(r, "comments");
        // comments, else comment, must be non-empty, and an e-mail or mobile is required.
        if (text.isEmpty()) return fail("Please enter your comments.");
        if (s(r, "email_id").isEmpty() && s(r, "mobile_no").isEmpty()) return fail("Please enter your email or mobile number.");
        JsonObject f = obj("name", s(r, "customer_name"), "email", s(r, "email_id"), "mobile", s(r, "mobile_no"), "subject", s(r, "subject"),
                "comments", text, "ticket", s(r, "ticket_no"));
        feedback.add(f);
        // Feedback is kept in the global list and also on the ticket when ticket_no is a known
        // PNR.
        Ticket t = ticket(s(r, "ticket_no"));
        if (t != null) t.comments.add(f);
        log("feedback: " + f);
        return reply(OK, "Thank you for your feedback.");
    }

    JsonObject rating(JsonObject r) {
        Ticket t = ticket(s(r, "ticket_no"));
        // Any number from 1 to 5 passes, fractions such as "4.5" too, and the text is stored as
        // sent, replacing an earlier rating.
        double v = num(s(r, "rating"));
        if (t == null) return fail("Ticket not found.");
        if (v < 1 || v > 5) return fail("Please give a rating from 1 to 5.");
        t.rating = s(r, "rating");
        return reply(OK, "Thank you for rating your booking.");
    }

    // ---- app start ----

    JsonObject initFlags() {
        JsonObject o = reply(OK, null);
        o.addProperty("requiredPaymentDetailsUpdate", "0");
        o.addProperty("requiredForceUpdate", "0");
        // futureBookingDays comes from the seed; extraStations and insurance are deep-copied so
        // the reply never shares objects with the seed.
        o.addProperty("futureBookingDays", s(seed, "futureBookingDays"));
        o.addProperty("allowBookingBefore", "0");
        o.add("requiredStationsUpdate", seed.get("extraStations").deepCopy());
        o.add("notification", notifications());
        o.add("insuranceDetails", seed.get("insurance").deepCopy());
        return o;
    }

    /** The seed notifications with an image on this server each: the home strip shows only offers that have one. */
    JsonArray notifications() {
        JsonArray a = seed.getAsJsonArray("notifications").deepCopy();
        // Works on a copy so adding imageUrl leaves the seed as it was; every id maps to an
        // /offers/ path that handle() serves with the same banner.
        for (JsonElement e : a) e.getAsJsonObject().addProperty("imageUrl", url() + "/offers/" + s(e.getAsJsonObject(), "notificationId") + ".png");
        return a;
    }

    /** Runs the stand-in alone: java server.BookingServer (from the repo root). */
    public static void main(String[] args) throws InterruptedException {
        start();
        // Joining its own thread blocks main forever; that non-daemon thread keeps the JVM alive,
        // since the server's threads are daemons.
        Thread.currentThread().join();
    }
}
