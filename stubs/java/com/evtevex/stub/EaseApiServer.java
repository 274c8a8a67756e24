/*
 * STAND-IN of the EASE API server (and of the smart parking API), for development and tests only.
 * It is not the product's server: a small HTTP server on 127.0.0.1 that serves the screens in
 * stubs/displayables, answers the procedures those screens use, draws images by id and keeps a
 * little state (devices and sessions, balances, Google Pay availability, parking sessions) in
 * memory. Every answer is computed from the request.
 *
 * Routes: POST /api/procedure (getDisplayable, genericProcedure, setAndroidPayAvailability),
 * GET /api/image/{tile|flip|zone}_[a-z0-9_]+ (PNG), POST /smart-move/{start|update|stop}/v1 (see
 * SmartMoveStub; it asks for "Authorization: Bearer <a session id it handed out>", else 401),
 * GET /pages/<name>.html (from the "pages" folder beside the screens folder).
 * Screens: <ease.stub.dir>/<id>.json; their texts may hold ${cMessage.key}, ${device.userId},
 * ${user.balance}, ${server.port}, ${code.format}, ${code.text}, each with an optional "|default";
 * an array entry with "when": "pay.available" (or "!pay.available") is kept only when that holds.
 */
package com.evtevex.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.zxing.BarcodeFormat;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;

public class EaseApiServer {

    static final ObjectMapper MAPPER = new ObjectMapper();
    /** ${namespace.key} or ${namespace.key|default} inside any text of a served screen. */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([A-Za-z]+\\.[A-Za-z0-9_]+)(?:\\|([^}]*))?}");
    private static final Pattern SCREEN_ID = Pattern.compile("[a-z0-9_]+");
    private static final Pattern SCANNED_ID = Pattern.compile("([A-Za-z0-9_]+):(.*)", Pattern.DOTALL);
    private static final Pattern IMAGE_ID = Pattern.compile("(tile|flip|zone)_[a-z0-9_]+");
    private static final Pattern PAGE_NAME = Pattern.compile("[a-z0-9_]+\\.html");
    private static final Pattern TOKEN = Pattern.compile("tok_[A-Za-z0-9_-]{4,}");
    private static final long START_BALANCE = 2000;
    /** Price per hour in grosze of the zone at each image stream position (A, B, C). */
    private static final int[] ZONE_RATES = {400, 300, 200};
    private static final int PAST_GRACE_MINUTES = 10;

    /** What the server knows about one device. */
    private static class Device {
        final String userId;
        volatile String sessionId = UUID.randomUUID().toString();
        volatile Boolean payAvailable;
        volatile Integer payOffer;
        final List<String> events = new ArrayList<>();

        Device(String userId) {
            this.userId = userId;
        }
    }

    /** An answer of the error form {"error": {...}}. */
    static class ApiError extends RuntimeException {
        final ObjectNode mError = MAPPER.createObjectNode();

        ApiError(String errorMessage, String additionalMessage) {
            super(errorMessage);
            mError.put("errorMessage", errorMessage);
            mError.put("additionalMessage", additionalMessage);
        }

        static ApiError response(String errorResponse) {
            ApiError error = new ApiError(errorResponse, null);
            error.mError.removeAll();
            error.mError.put("errorResponse", errorResponse);
            return error;
        }
    }

    private final HttpServer mServer;
    private final ExecutorService mExecutor;
    private final File mDir;
    private final File mPagesDir;
    private final SmartMoveStub mSmartMove = new SmartMoveStub();
    private final Map<String, Device> mDevices = new ConcurrentHashMap<>();
    private final Map<String, Long> mBalances = new HashMap<>();
    private final Map<String, KeyPair> mKeys = new ConcurrentHashMap<>();
    private final AtomicInteger mUsers = new AtomicInteger();
    private final AtomicInteger mTickets = new AtomicInteger();
    private final AtomicInteger mPayments = new AtomicInteger();

    private EaseApiServer(int port) throws IOException {
        mDir = new File(System.getProperty("ease.stub.dir", "stubs/displayables")).getAbsoluteFile();
        mPagesDir = new File(mDir.getParentFile(), "pages");
        key("k1");
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mExecutor = Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "ease-stub");
            thread.setDaemon(true);
            return thread;
        });
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** Starts a server on 127.0.0.1; port 0 takes any free port. */
    public static EaseApiServer start(int port) {
        try {
            return new EaseApiServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    public static void main(String[] args) {
        EaseApiServer server = start(Integer.getInteger("ease.stub.port", 8765));
        System.out.println("EASE API stand-in on http://127.0.0.1:" + server.getPort() + " serving " + server.mDir);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            boolean post = "POST".equals(exchange.getRequestMethod());
            if (post && "/api/procedure".equals(path)) {
                handleProcedure(exchange);
            } else if (!post && path.startsWith("/api/image/") && IMAGE_ID.matcher(path.substring(11)).matches()) {
                send(exchange, 200, "image/png", png(path.substring(11)));
            } else if (post && path.matches("/smart-move/(start|update|stop)/v1")) {
                JsonNode body = readJson(exchange);
                String plate = body != null ? body.path("license_plate").asText("").trim() : "";
                String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
                if (mDevices.values().stream().noneMatch(device -> auth.equals("Bearer " + device.sessionId))) {
                    send(exchange, 401, "application/json", "{\"status\":\"error\",\"message\":\"a session is required\"}".getBytes(StandardCharsets.UTF_8));
                } else if (plate.isEmpty()) {
                    send(exchange, 400, "application/json", "{\"status\":\"error\",\"message\":\"license_plate is required\"}".getBytes(StandardCharsets.UTF_8));
                } else {
                    sendJson(exchange, 200, mSmartMove.answer(path.split("/")[2], plate, body));
                }
            } else if (!post && path.startsWith("/pages/") && PAGE_NAME.matcher(path.substring(7)).matches()
                    && new File(mPagesDir, path.substring(7)).isFile()) {
                send(exchange, 200, "text/html; charset=utf-8", Files.readAllBytes(new File(mPagesDir, path.substring(7)).toPath()));
            } else {
                send(exchange, 404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException | IOException e) {
            send(exchange, 500, "text/plain", ("server error: " + e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static JsonNode readJson(HttpExchange exchange) {
        try {
            JsonNode body = MAPPER.readTree(exchange.getRequestBody());
            return body != null && body.isObject() ? body : null;
        } catch (IOException e) {
            return null;
        }
    }

    private static void sendJson(HttpExchange exchange, int status, JsonNode answer) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", MAPPER.writeValueAsBytes(answer));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    // ---- procedures -------------------------------------------------------------------------

    private void handleProcedure(HttpExchange exchange) throws IOException {
        JsonNode body = readJson(exchange);
        if (body == null || body.path("deviceId").asText("").isEmpty()) {
            send(exchange, 500, "text/plain", "malformed request".getBytes(StandardCharsets.UTF_8));
            return;
        }
        ObjectNode answer = MAPPER.createObjectNode();
        try {
            String name = body.path("procedureName").asText("");
            if (name.isEmpty()) {
                int code = body.path("procedureCode").asInt();
                name = code == 1 ? "getDisplayable" : code == 2 ? "genericProcedure" : code == 10002 ? "setAndroidPayAvailability" : "#" + code;
            }
            JsonNode data = body.path("data");
            Device device = authenticate(body, name, data, answer);
            answer.set("result", runProcedure(name, data, device, answer));
            if (body.path("additionalRequests").isArray()) {
                ArrayNode responses = answer.putArray("additionalResponses");
                for (JsonNode request : body.get("additionalRequests")) {
                    responses.add(additionalResponse(request.path("procedureName").asText("")));
                }
            }
        } catch (ApiError e) {
            answer.remove(List.of("result", "encryptionKeys", "additionalResponses"));
            answer.set("error", e.mError);
        }
        sendJson(exchange, 200, answer);
    }

    /**
     * Sign-in stand-in: an unknown device is registered, a foreign session id is refused (except
     * when asking for the start screen, which registers anew). New credentials go into the answer.
     */
    private Device authenticate(JsonNode body, String name, JsonNode data, ObjectNode answer) {
        String deviceId = body.get("deviceId").asText();
        String sessionId = body.path("sessionId").asText("");
        Device device = mDevices.get(deviceId);
        boolean start = "getDisplayable".equals(name) && "start".equals(data.path("displayableId").asText());
        boolean handOutCredentials = sessionId.isEmpty();
        if (!sessionId.isEmpty() && (device == null || !sessionId.equals(device.sessionId))) {
            if (!start) {
                throw new ApiError("INVALID_SESSION_ID_MSG", "unknown session");
            }
            if (device != null) {
                device.sessionId = UUID.randomUUID().toString();
            }
            handOutCredentials = true;
        }
        if (device == null) {
            device = new Device("user-" + mUsers.incrementAndGet());
            mDevices.put(deviceId, device);
            handOutCredentials = true;
        }
        if (handOutCredentials) {
            ObjectNode credentials = answer.putObject("credentials");
            credentials.put("permission", "REGISTERED_USER").put("userId", device.userId).put("sessionId", device.sessionId);
        }
        return device;
    }

    private JsonNode runProcedure(String name, JsonNode data, Device device, ObjectNode answer) throws IOException {
        switch (name) {
            case "getDisplayable":
                return getDisplayable(data, device, answer);
            case "genericProcedure":
                Map<String, String> fields = new HashMap<>();
                data.path("fields").fields().forEachRemaining(e -> fields.put(e.getKey(), e.getValue().asText("")));
                return genericProcedure(data.path("procedure").asText(""), fields, device);
            case "setAndroidPayAvailability":
                if (!data.path("available").isBoolean()) {
                    throw new ApiError("MISSING_REQUIRED_DATA", "available");
                }
                device.payAvailable = data.get("available").asBoolean();
                return MAPPER.createObjectNode();
            default:
                throw new ApiError("NOT_AUTHORIZED_MSG", "unknown procedure " + name);
        }
    }

    private JsonNode additionalResponse(String procedureName) {
        ObjectNode response = MAPPER.createObjectNode();
        if ("checkAndroidPayAvailability".equals(procedureName)) {
            response.putObject("action").put("type", "showDisplayable").put("displayableId", "pay_confirm");
            response.put("closeCurrent", true);
        } else {
            response.putObject("error").put("errorMessage", "NOT_AUTHORIZED_MSG").put("additionalMessage", procedureName);
        }
        return response;
    }

    private JsonNode genericProcedure(String procedure, Map<String, String> fields, Device device) {
        ObjectNode result = MAPPER.createObjectNode();
        switch (procedure) {
            case "log":
                synchronized (device.events) {
                    device.events.add(fields.toString());
                    result.put("logged", device.events.size());
                }
                return result;
            case "buyTicket":
                result.set("action", buyTicket(fields, device));
                return result;
            case "preparePayment":
                return result;
            case "confirmGooglePay":
                Integer offer = device.payOffer;
                if (!TOKEN.matcher(fields.getOrDefault("googlePayToken", "")).matches()
                        || offer == null || !String.valueOf(offer).equals(fields.get("amount"))) {
                    throw ApiError.response("CONFIRM_PAY_FAILURE");
                }
                device.payOffer = null;
                synchronized (mBalances) {
                    mBalances.put(device.userId, balance(device) + offer);
                }
                result.set("action", showAction("payment_done", "amount", money(offer), "ref", "P-" + mPayments.incrementAndGet()));
                return result;
            default:
                throw new ApiError("NOT_AUTHORIZED_MSG", "unknown procedure " + procedure);
        }
    }

    /** Prices a ticket from duration, zone and fee, and pays it from the user's balance. */
    private JsonNode buyTicket(Map<String, String> fields, Device device) {
        for (String required : new String[]{"duration", "zone"}) {
            if (fields.getOrDefault(required, "").isEmpty()) {
                throw new ApiError("MISSING_REQUIRED_DATA", required);
            }
        }
        int duration = parseInt(fields.get("duration"), "duration", 1, 24 * 60);
        int zone = parseInt(fields.get("zone"), "zone", 0, ZONE_RATES.length - 1);
        long fee = -1;
        try {
            fee = cents(new BigDecimal(fields.getOrDefault("fee", "").isEmpty() ? "0" : fields.get("fee")));
        } catch (NumberFormatException | ArithmeticException e) {
            // reported below
        }
        if (fee < 0) {
            throw new ApiError("INVALID_DATA", "fee: " + fields.get("fee"));
        }
        LocalDateTime now = LocalDateTime.now().withSecond(0).withNano(0);
        LocalDateTime from = now;
        String start = fields.getOrDefault("start", "");
        if (!start.isEmpty()) {
            try {
                from = now.with(LocalTime.parse(start.length() == 4 ? "0" + start : start));
            } catch (DateTimeParseException e) {
                throw new ApiError("INVALID_DATA", "start time is not HH:mm: " + start);
            }
            if (from.isBefore(now.minusMinutes(PAST_GRACE_MINUTES))) {
                throw new ApiError("INVALID_DATA", "start time is in the past: " + start);
            }
        }
        long price = cents(BigDecimal.valueOf(ZONE_RATES[zone]).multiply(BigDecimal.valueOf(duration))
                .divide(BigDecimal.valueOf(6000), 2, RoundingMode.HALF_UP)) + fee;
        synchronized (mBalances) {
            long balance = balance(device);
            if (balance < price) {
                throw new ApiError("NOT_ENOUGH_MONEY_MSG", "price " + money(price) + " PLN, balance " + money(balance) + " PLN");
            }
            mBalances.put(device.userId, balance - price);
        }
        DateTimeFormatter time = DateTimeFormatter.ofPattern("HH:mm");
        return showAction("ticket", "ticket", String.format(Locale.ROOT, "T-%04d", mTickets.incrementAndGet()),
                "zone", String.valueOf((char) ('A' + zone)), "duration", String.valueOf(duration),
                "from", from.format(time), "to", from.plusMinutes(duration).format(time), "price", money(price));
    }

    private static int parseInt(String value, String name, int min, int max) {
        try {
            int number = Integer.parseInt(value.trim());
            if (number >= min && number <= max) {
                return number;
            }
        } catch (NumberFormatException e) {
            // reported below
        }
        throw new ApiError("INVALID_DATA", name + ": " + value);
    }

    /** A showDisplayable action (closing the current screen) whose cMessage carries the given literals. */
    private static ObjectNode showAction(String displayableId, String... keysAndValues) {
        ObjectNode action = MAPPER.createObjectNode().put("type", "showDisplayable").put("displayableId", displayableId).put("closeCurrent", true);
        ArrayNode prefixes = action.putArray("cMsgPrefixes");
        ArrayNode data = action.putArray("cMsgData");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            prefixes.add(keysAndValues[i]);
            // A cMsgData entry that names no field or variable and is not marked as a script comes
            // through as it is.
            data.add(keysAndValues[i + 1]);
        }
        return action;
    }

    private long balance(Device device) {
        synchronized (mBalances) {
            return mBalances.getOrDefault(device.userId, START_BALANCE);
        }
    }

    private static long cents(BigDecimal amount) {
        return amount.movePointRight(2).setScale(0, RoundingMode.UNNECESSARY).longValueExact();
    }

    private static String money(long cents) {
        return String.format(Locale.ROOT, "%d.%02d", cents / 100, cents % 100);
    }

    // ---- screens ----------------------------------------------------------------------------

    private JsonNode getDisplayable(JsonNode data, Device device, ObjectNode answer) throws IOException {
        String id = data.path("displayableId").asText("");
        if (id.isEmpty()) {
            throw new ApiError("MISSING_REQUIRED_DATA", "displayableId");
        }
        Map<String, String> vars = new HashMap<>();
        File file = new File(mDir, id + ".json");
        Matcher scanned = SCANNED_ID.matcher(id);
        if (!SCREEN_ID.matcher(id).matches() || !file.isFile()) {
            if (!scanned.matches() || !isFormat(scanned.group(1))) {
                throw new ApiError("INVALID_DATA", id);
            }
            file = new File(mDir, "scanned-code.json");
            vars.put("code.format", "unknown".equals(scanned.group(1)) ? "unknown format" : scanned.group(1));
            vars.put("code.text", scanned.group(2));
        }
        Map<String, String> encrypted = encryptedKeys(id);
        data.path("cMessage").fields().forEachRemaining(e -> {
            String value = e.getValue().isNull() ? "" : e.getValue().asText();
            String keyId = encrypted.get(e.getKey());
            vars.put("cMessage." + e.getKey(), keyId != null && !value.isEmpty() ? decrypt(keyId, e.getKey(), value) : value);
        });
        vars.put("device.userId", device.userId);
        vars.put("user.balance", money(balance(device)));
        vars.put("server.port", String.valueOf(getPort()));
        vars.put("pay.available", String.valueOf(Boolean.TRUE.equals(device.payAvailable)));
        ObjectNode displayable = (ObjectNode) MAPPER.readTree(file);
        displayable.put("id", id);
        Set<String> keyIds = new HashSet<>();
        List<ObjectNode> payments = new ArrayList<>();
        fill(displayable, vars, keyIds, payments);
        if (!payments.isEmpty()) {
            device.payOffer = payments.get(0).path("amount").asInt();
        }
        if (!keyIds.isEmpty()) {
            ArrayNode keys = MAPPER.createArrayNode();
            for (String keyId : keyIds) {
                keys.addObject().put("id", keyId).put("publicKey", Base64.getEncoder().encodeToString(key(keyId).getPublic().getEncoded()));
            }
            displayable.set("encryptionKeys", keys);
            answer.set("encryptionKeys", keys);
        }
        ObjectNode result = MAPPER.createObjectNode();
        result.set("displayable", displayable);
        return result;
    }

    private static boolean isFormat(String name) {
        try {
            return "unknown".equals(name) || BarcodeFormat.valueOf(name) != null;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Puts the request's values into every text, drops array entries whose "when" flag is false,
     * and collects the cipher key ids and Google Pay actions the screen holds.
     */
    private static void fill(JsonNode node, Map<String, String> vars, Set<String> keyIds, List<ObjectNode> payments) {
        if (node.isObject()) {
            ObjectNode object = (ObjectNode) node;
            if (object.hasNonNull("cipherKeyId")) {
                keyIds.add(object.get("cipherKeyId").asText());
            }
            if ("googlePayInit".equals(object.path("type").asText())) {
                payments.add(object);
            }
            List<String> names = new ArrayList<>();
            object.fieldNames().forEachRemaining(names::add);
            for (String name : names) {
                JsonNode value = object.get(name);
                if (value.isTextual()) {
                    object.put(name, substitute(value.asText(), vars));
                } else {
                    fill(value, vars, keyIds, payments);
                }
            }
        } else if (node.isArray()) {
            ArrayNode array = (ArrayNode) node;
            for (int i = array.size() - 1; i >= 0; i--) {
                JsonNode item = array.get(i);
                String when = item.path("when").asText(null);
                if (when != null && "true".equals(vars.get(when.replace("!", ""))) == when.startsWith("!")) {
                    array.remove(i);
                } else if (item.isTextual()) {
                    array.set(i, substitute(item.asText(), vars));
                } else {
                    if (when != null) {
                        ((ObjectNode) item).remove("when");
                    }
                    fill(item, vars, keyIds, payments);
                }
            }
        }
    }

    private static String substitute(String text, Map<String, String> vars) {
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            String value = vars.getOrDefault(matcher.group(1), "");
            matcher.appendReplacement(out, Matcher.quoteReplacement(value.isEmpty() && matcher.group(2) != null ? matcher.group(2) : value));
        }
        return matcher.appendTail(out).toString();
    }

    /**
     * cMessage keys of the screen id that arrive encrypted: the prefixes of any served screen's
     * showDisplayable action to that id whose data entry is a field with a cipherKeyId.
     */
    private Map<String, String> encryptedKeys(String id) throws IOException {
        Map<String, String> encrypted = new HashMap<>();
        File[] files = mDir.listFiles((dir, name) -> name.endsWith(".json"));
        for (File file : files != null ? files : new File[0]) {
            Map<String, String> ciphered = new HashMap<>();
            List<JsonNode> actions = new ArrayList<>();
            collect(MAPPER.readTree(file), id, ciphered, actions);
            for (JsonNode action : actions) {
                JsonNode prefixes = action.path("cMsgPrefixes");
                JsonNode data = action.path("cMsgData");
                for (int i = 0; i < Math.min(prefixes.size(), data.size()); i++) {
                    String keyId = ciphered.get(data.get(i).asText());
                    if (keyId != null) {
                        encrypted.put(prefixes.get(i).asText(), keyId);
                    }
                }
            }
        }
        return encrypted;
    }

    private static void collect(JsonNode node, String id, Map<String, String> ciphered, List<JsonNode> actions) {
        if (node.hasNonNull("cipherKeyId") && node.hasNonNull("id")) {
            ciphered.put(node.get("id").asText(), node.get("cipherKeyId").asText());
        }
        if ("showDisplayable".equals(node.path("type").asText()) && id.equals(node.path("displayableId").asText())) {
            actions.add(node);
        }
        for (JsonNode child : node) {
            collect(child, id, ciphered, actions);
        }
    }

    private KeyPair key(String keyId) {
        return mKeys.computeIfAbsent(keyId, k -> {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                return generator.generateKeyPair();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private String decrypt(String keyId, String name, String value) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key(keyId).getPrivate());
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(value)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new ApiError("INVALID_DATA", "cannot decrypt " + name + " with key " + keyId);
        }
    }

    // ---- images -----------------------------------------------------------------------------

    /** A 160x160 PNG in a colour taken from the id's hash, with a darker 8 px frame. */
    static byte[] png(String id) throws IOException {
        int size = 160;
        int hash = id.hashCode() * 0x9E3779B1;
        int[] rgb = {64 + (hash & 0x7F), 64 + ((hash >>> 8) & 0x7F), 64 + ((hash >>> 16) & 0x7F)};
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < size; y++) {
                deflater.write(0);
                for (int x = 0; x < size; x++) {
                    boolean frame = Math.min(Math.min(x, y), Math.min(size - 1 - x, size - 1 - y)) < 8;
                    for (int channel : rgb) {
                        deflater.write(frame ? channel / 2 : channel);
                    }
                }
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        byte[] header = {0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0};
        chunk(png, "IHDR", header);
        chunk(png, "IDAT", pixels.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        writeInt(out, data.length);
        out.write(typeBytes);
        out.write(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }
}
