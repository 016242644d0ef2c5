// Stand-in for the OPKONTOR backend and the update feeds (test host; not the real service).
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import stubs.Options;

/**
 * Answers the mod's backend requests from in-memory listings and bids, rebuilt by replaying a
 * hash-linked block list kept in JSON files. It also imitates the Modrinth and GitHub release
 * feeds from the jars in a releases folder. Those feeds answer for any project id or repository
 * path, where Modrinth and GitHub give 404 for unknown ones. They order releases by version number
 * rather than by publish date.
 */
public final class BackendServer {
    /** Settings: {@code --name value}, {@code --name=value} or {@code -Dopkontor.backend.name=value}. */
    public static final class Settings {
        public int port = 8080;
        public Path data = Path.of("run/backend");
        public Path items = Path.of("stubs/backend/items");
        public Path prices = Path.of("stubs/backend/prices.json");
        public Path releases; // null: <data>/releases
        public boolean catalogContributor, critical, maintenance, twitchLive, witnesses;
        public String criticalBelow = "", latestVersion = "", maintenanceUntil = "";
        public String criticalMessage = "Diese OPKONTOR-Version wird nicht mehr unterst\u00fctzt. Bitte aktualisiere die Mod.";
        public String maintenanceMessage = "Das OPKONTOR wird gerade gewartet.";

        private static final List<String> NAMES = List.of("port", "data", "items", "prices", "releases", "catalogContributor",
            "critical", "criticalBelow", "latestVersion", "criticalMessage", "maintenance", "maintenanceMessage", "maintenanceUntil",
            "twitchLive", "witnesses");

        public static Settings parse(String[] args) {
            Map<String, String> values = Options.read("opkontor.backend", NAMES, args);
            Settings s = new Settings();
            values.forEach((name, v) -> {
                switch (name) {
                    case "port" -> s.port = Integer.parseInt(v.trim());
                    case "data" -> s.data = Path.of(v);
                    case "items" -> s.items = Path.of(v);
                    case "prices" -> s.prices = Path.of(v);
                    case "releases" -> s.releases = Path.of(v);
                    case "catalogContributor" -> s.catalogContributor = Boolean.parseBoolean(v.trim());
                    case "critical" -> s.critical = Boolean.parseBoolean(v.trim());
                    case "criticalBelow" -> s.criticalBelow = v.trim();
                    case "latestVersion" -> s.latestVersion = v.trim();
                    case "criticalMessage" -> s.criticalMessage = v;
                    case "maintenance" -> s.maintenance = Boolean.parseBoolean(v.trim());
                    case "maintenanceMessage" -> s.maintenanceMessage = v;
                    case "maintenanceUntil" -> s.maintenanceUntil = v.trim();
                    case "twitchLive" -> s.twitchLive = Boolean.parseBoolean(v.trim());
                    case "witnesses" -> s.witnesses = Boolean.parseBoolean(v.trim());
                    default -> throw new IllegalArgumentException("unknown setting: " + name + " (known: " + NAMES + ")");
                }
            });
            return s;
        }
    }

    private static final String GENESIS = "0".repeat(64);
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Settings settings;
    private final Path releasesDir;
    private final HttpServer http;
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    private final List<JsonObject> chain = new ArrayList<>();
    private final JsonObject players; // publicId -> {uuid, name}
    private final JsonArray submissions;
    private final Map<String, String[]> challenges = new HashMap<>(); // challengeId -> {serverId, uuid}
    private final Map<String, Listing> listings = new LinkedHashMap<>();
    private final Map<String, Bid> bids = new HashMap<>();

    private static final class Listing {
        String id, owner, type, itemName, acceptedBid, seller, buyer, sellerName, buyerName;
        int count, received;
        boolean deleted, complete;
        BigDecimal agreed, paid = BigDecimal.ZERO, priceLimit;
        final Set<String> disputedBy = new HashSet<>();
        final Map<String, Integer> ratedBy = new HashMap<>();
    }

    private static final class Bid {
        String id, listing, bidder, counterId, counterAuthor;
        BigDecimal amount, counterAmount;
        boolean deleted, rejected;
    }

    private static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message, null, false, false);
            this.status = status;
        }
    }

    private record Caller(String uuid, String name, String pid, JsonObject auth) { }

    private record Reply(int status, String type, byte[] body) {
        static Reply json(int status, JsonElement body) {
            return new Reply(status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
        }
    }

    private record Jar(String file, String version, String gameVersion, String sha512, String sha256, long size, String date) { }

    public BackendServer(Settings settings) throws IOException {
        this.settings = settings;
        releasesDir = settings.releases != null ? settings.releases : settings.data.resolve("releases");
        Files.createDirectories(settings.data);
        for (JsonElement block : read("chain.json", new JsonArray()).getAsJsonArray()) {
            chain.add(block.getAsJsonObject());
            apply(block.getAsJsonObject());
        }
        players = read("players.json", new JsonObject()).getAsJsonObject();
        submissions = read("submissions.json", new JsonArray()).getAsJsonArray();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", settings.port), 0);
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
        System.out.println("listening on http://127.0.0.1:" + port());
    }

    public static BackendServer start(Settings settings) throws IOException {
        return new BackendServer(settings);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        start(Settings.parse(args));
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getRawPath(), player = "";
        Reply reply;
        try {
            JsonObject body = new JsonObject();
            if ("POST".equals(method)) {
                JsonElement parsed = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                if (!parsed.isJsonObject()) throw new Fail(400, "Ung\u00fcltige Anfrage.");
                body = parsed.getAsJsonObject();
                player = str(body.has("auth") && body.get("auth").isJsonObject() ? body.getAsJsonObject("auth") : body, "playerName");
            }
            synchronized (this) {
                reply = route(method, path, ex, body);
            }
        } catch (Fail f) {
            reply = Reply.json(f.status, obj("message", f.getMessage()));
        } catch (IllegalStateException | NumberFormatException | UnsupportedOperationException | JsonParseException e) {
            reply = Reply.json(400, obj("message", "Ung\u00fcltige Anfrage: " + e.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = Reply.json(500, obj("message", "Fehler im Testserver: " + e));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (var out = ex.getResponseBody()) {
            out.write(reply.body);
        }
        System.out.println(Instant.now().truncatedTo(ChronoUnit.SECONDS) + " " + method + " " + path + " " + reply.status
            + (player.isEmpty() ? "" : " " + player));
    }

    private Reply route(String method, String path, HttpExchange ex, JsonObject body) throws IOException {
        if ("POST".equals(method) && path.startsWith("/api/v1/")) {
            String action = path.substring("/api/v1/".length());
            if (action.equals("auth/challenge")) return Reply.json(200, challenge(body));
            Caller c = caller(body);
            if (action.equals("sync")) return Reply.json(200, sync(body, c));
            if (settings.maintenance) throw new Fail(503, settings.maintenanceMessage);
            return Reply.json(200, switch (action) {
                case "catalog/submit" -> catalogSubmit(body, c);
                case "catalog/submit-batch" -> catalogBatch(body, c);
                case "accept-bid", "accept-counter-offer" -> accept(action, body, c);
                default -> submitted(action(action, body, c));
            });
        }
        if (!"GET".equals(method)) throw new Fail(405, "Methode nicht erlaubt.");
        Matcher m;
        if (path.equals("/api/v1/market/reference-prices")) return Reply.json(200, referencePrices());
        if (path.startsWith("/api/v1/market/history/")) {
            String material = URLDecoder.decode(path.substring("/api/v1/market/history/".length()), StandardCharsets.UTF_8);
            return Reply.json(200, obj("ok", true, "enabled", false, "material", material, "points", new JsonArray()));
        }
        if (path.equals("/api/v1/itemdb/version")) return Reply.json(200, obj("version", catalogueVersion()));
        if (path.equals("/api/v1/itemdb/archive")) return new Reply(200, "application/zip", catalogueZip());
        // Any project id is served, and the loaders and featured query filters are ignored;
        // Modrinth filters on them and gives 404 for an unknown project.
        if ((m = Pattern.compile("/v2/project/([^/]+)/version").matcher(path)).matches()) {
            return Reply.json(200, modrinthVersions(URLDecoder.decode(m.group(1), StandardCharsets.UTF_8), query(ex), base(ex)));
        }
        if ((m = Pattern.compile("/repos/[^/]+/[^/]+/releases(/latest)?").matcher(path)).matches()) {
            List<JsonObject> releases = githubReleases(base(ex));
            if (m.group(1) != null) {
                // Picks the first non-prerelease in version order, whereas GitHub's latest release
                // is the newest non-draft, non-prerelease one by creation date.
                return releases.stream().filter(r -> !r.get("prerelease").getAsBoolean()).findFirst()
                    .map(r -> Reply.json(200, r)).orElseGet(() -> Reply.json(404, obj("message", "Not Found")));
            }
            JsonArray out = new JsonArray();
            // per_page is not capped at GitHub's limit of 100, and the page parameter is ignored,
            // so only the first page can ever be fetched.
            releases.stream().limit(Math.max(1, Integer.parseInt(query(ex).getOrDefault("per_page", "30")))).forEach(out::add);
            return Reply.json(200, out);
        }
        if (path.startsWith("/downloads/")) {
            String file = ex.getRequestURI().getPath().substring("/downloads/".length());
            Path jar = releasesDir.resolve(file);
            if (file.contains("/") || file.contains("\\") || file.contains("..") || !file.endsWith(".jar") || !Files.isRegularFile(jar)) {
                throw new Fail(404, "Datei nicht gefunden.");
            }
            return new Reply(200, "application/java-archive", Files.readAllBytes(jar));
        }
        throw new Fail(404, "Nicht gefunden: " + path);
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String part : raw == null ? new String[0] : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) q.put(part.substring(0, eq), URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private String base(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return "http://" + (host == null || host.isBlank() ? "127.0.0.1:" + port() : host);
    }

    // ---- auth ----

    private JsonObject challenge(JsonObject req) {
        String uuid = str(req, "playerUuid").toLowerCase(Locale.ROOT);
        if (uuid.isBlank()) throw new Fail(400, "Spieler-UUID fehlt.");
        String challengeId = randomHex(16), serverId = randomHex(20);
        challenges.put(challengeId, new String[] {serverId, uuid});
        return obj("ok", true, "challengeId", challengeId, "serverId", serverId, "mojangDowntime", false, "expiresInSeconds", 3600);
    }

    private Caller caller(JsonObject req) {
        JsonObject auth = req.has("auth") && req.get("auth").isJsonObject() ? req.getAsJsonObject("auth") : new JsonObject();
        String[] known = challenges.get(str(auth, "challengeId"));
        String uuid = str(auth, "playerUuid").toLowerCase(Locale.ROOT);
        if (known == null || !known[0].equals(str(auth, "serverId")) || !known[1].equals(uuid)) {
            throw new Fail(401, "Sitzung unbekannt oder abgelaufen. Bitte neu anmelden.");
        }
        String pid = sha256("opk:" + uuid).substring(0, 16);
        String name = str(auth, "playerName").isBlank() ? uuid : str(auth, "playerName");
        if (!name.equals(nameOf(pid))) {
            players.add(pid, obj("uuid", uuid, "name", name));
            write("players.json", players);
        }
        return new Caller(uuid, name, pid, auth);
    }

    private String nameOf(String pid) {
        return players.has(pid) ? str(players.getAsJsonObject(pid), "name") : "";
    }

    private String uuidOf(String pid) {
        return players.has(pid) ? str(players.getAsJsonObject(pid), "uuid") : "";
    }

    // ---- sync ----

    private JsonObject sync(JsonObject req, Caller c) {
        long last = Math.max(0, req.has("lastIndex") ? req.get("lastIndex").getAsLong() : 0);
        if (last > chain.size()) throw new Fail(409, "Deine lokale Kette ist l\u00e4nger als die des Servers. Sie wird neu geladen.");
        Set<String> tab = new HashSet<>();
        for (JsonElement e : req.has("tabPlayers") && req.get("tabPlayers").isJsonArray() ? req.getAsJsonArray("tabPlayers") : new JsonArray()) {
            if (!e.isJsonObject()) continue;
            tab.add(str(e.getAsJsonObject(), "uuid").toLowerCase(Locale.ROOT));
            tab.add(str(e.getAsJsonObject(), "name").toLowerCase(Locale.ROOT));
        }
        String modVersion = str(c.auth, "modVersion");
        boolean critical = settings.critical
            || (!settings.criticalBelow.isBlank() && compareVersions(modVersion, settings.criticalBelow) < 0);
        JsonArray blocks = new JsonArray();
        for (JsonObject block : chain.subList((int) last, chain.size())) {
            blocks.add(withMine(block, c.pid.equals(str(block, "submitterPublicId"))));
        }
        JsonArray reveals = new JsonArray(), pending = new JsonArray(), ratings = new JsonArray();
        Map<String, List<Integer>> received = new TreeMap<>();
        int ratingCount = 0;
        for (Listing l : listings.values()) {
            for (Map.Entry<String, Integer> rating : l.ratedBy.entrySet()) {
                received.computeIfAbsent(rating.getKey().equals(l.seller) ? l.buyer : l.seller, k -> new ArrayList<>()).add(rating.getValue());
                ratingCount++;
            }
            if (l.deleted || l.acceptedBid == null || !(c.pid.equals(l.seller) || c.pid.equals(l.buyer))) continue;
            reveals.add(obj("listingBlockId", l.id, "bidBlockId", l.acceptedBid, "sellerName", l.sellerName, "buyerName", l.buyerName,
                "sellerOnline", c.pid.equals(l.seller) || online(l.seller, tab), "buyerOnline", c.pid.equals(l.buyer) || online(l.buyer, tab)));
            if (l.complete && !l.ratedBy.containsKey(c.pid)) {
                pending.add(obj("listingBlockId", l.id, "bidBlockId", l.acceptedBid,
                    "counterpartyName", c.pid.equals(l.seller) ? l.buyerName : l.sellerName, "itemName", l.itemName));
            }
        }
        received.forEach((pid, stars) -> {
            int n = stars.size();
            if (n < 3) return;
            ratings.add(obj("publicId", pid, "halfStars", Math.round(stars.stream().mapToInt(Integer::intValue).sum() * 2.0 / n),
                "countTier", n >= 100 ? "100+" : n >= 50 ? "50+" : n >= 25 ? "25+" : n >= 10 ? "10+" : "3+"));
        });
        JsonObject maintenance = obj("active", settings.maintenance, "message", settings.maintenance ? settings.maintenanceMessage : "",
            "plannedUntil", settings.maintenance ? settings.maintenanceUntil : "");
        return obj("ok", true, "message", null, "mojangDowntime", false, "latestIndex", chain.size(),
            "latestHash", chain.isEmpty() ? GENESIS : str(chain.getLast(), "blockHash"), "viewerPublicId", c.pid,
            "clientVersionCritical", critical, "clientVersionMessage", critical ? settings.criticalMessage : "",
            "latestVersion", !settings.latestVersion.isBlank() ? settings.latestVersion : !settings.criticalBelow.isBlank() ? settings.criticalBelow : modVersion,
            "catalogContributor", settings.catalogContributor, "witnessesEnabled", settings.witnesses, "twitchLive", settings.twitchLive, "maintenance", maintenance,
            "blocks", blocks, "tradeReveals", reveals, "ratings", ratings, "ratingsVersion", "r" + ratingCount, "pendingRatings", pending);
    }

    private boolean online(String pid, Set<String> tab) {
        return tab.contains(uuidOf(pid).toLowerCase(Locale.ROOT)) || tab.contains(nameOf(pid).toLowerCase(Locale.ROOT));
    }

    // ---- chain ----

    private JsonObject append(String actionType, Caller c, JsonObject payload) {
        long index = chain.size() + 1L;
        String blockId = "b-" + randomHex(8);
        String previousHash = chain.isEmpty() ? GENESIS : str(chain.getLast(), "blockHash");
        String canonical = canonical(payload), payloadHash = sha256(canonical);
        String serverAddress = str(c.auth, "serverAddress"), worldId = str(c.auth, "worldId");
        String createdAt = Instant.now().truncatedTo(ChronoUnit.MILLIS).toString();
        String blockHash = sha256(index + "\n" + blockId + "\n" + previousHash + "\n" + actionType + "\n" + c.pid
            + "\n" + serverAddress + "\n" + worldId + "\n" + payloadHash + "\n" + createdAt);
        JsonObject b = obj("index", index, "blockId", blockId, "previousHash", previousHash, "blockHash", blockHash,
            "payloadHash", payloadHash, "actionType", actionType, "status", "VALID", "submitterPublicId", c.pid,
            "serverAddress", serverAddress, "worldId", worldId, "payloadCanonicalJson", canonical, "createdAt", createdAt);
        apply(b);
        chain.add(b);
        JsonArray all = new JsonArray();
        chain.forEach(all::add);
        write("chain.json", all);
        return b;
    }

    /** Replays one block into the bookkeeping (on load and on append). */
    private void apply(JsonObject block) {
        JsonObject p = JsonParser.parseString(str(block, "payloadCanonicalJson")).getAsJsonObject();
        String id = str(block, "blockId"), who = str(block, "submitterPublicId");
        Listing l = listings.get(str(p, "listingBlockId"));
        Bid b = bids.get(str(p, "bidBlockId"));
        switch (str(block, "actionType")) {
            case "LISTING_CREATE" -> {
                Listing n = new Listing();
                n.id = id;
                n.owner = who;
                n.type = str(p, "listingType");
                n.count = p.getAsJsonObject("item").get("count").getAsInt();
                n.itemName = str(p.getAsJsonObject("item"), "displayName");
                n.priceLimit = p.has("priceLimit") ? p.get("priceLimit").getAsBigDecimal() : null;
                listings.put(id, n);
            }
            case "LISTING_PRICE_UPDATE" -> l.priceLimit = p.has("priceLimit") ? p.get("priceLimit").getAsBigDecimal() : null;
            case "LISTING_DELETE" -> l.deleted = true;
            case "BID_CREATE" -> {
                Bid n = new Bid();
                n.id = id;
                n.listing = l.id;
                n.bidder = who;
                n.amount = p.get("amount").getAsBigDecimal();
                bids.put(id, n);
            }
            case "BID_DELETE" -> b.deleted = true;
            case "BID_REJECT" -> b.rejected = true;
            case "COUNTER_OFFER_CREATE" -> {
                b.counterId = id;
                b.counterAuthor = who;
                b.counterAmount = p.get("amount").getAsBigDecimal();
                b.rejected = false;
            }
            case "SALE_ACCEPT" -> {
                boolean offer = !"REQUEST".equals(l.type);
                l.acceptedBid = b.id;
                l.agreed = p.get("amount").getAsBigDecimal();
                l.seller = offer ? l.owner : b.bidder;
                l.buyer = offer ? b.bidder : l.owner;
                l.sellerName = str(p, "sellerName");
                l.buyerName = str(p, "buyerName");
            }
            case "PAYMENT_CONFIRMED" -> l.paid = l.paid.add(p.get("grossAmount").getAsBigDecimal());
            case "GOODS_RECEIVED" -> l.received += p.get("count").getAsInt();
            case "TRADE_COMPLETE" -> l.complete = true;
            case "TRADE_DISPUTED" -> l.disputedBy.add(who);
            case "TRADE_RATING" -> l.ratedBy.put(who, p.get("stars").getAsInt());
            default -> { }
        }
    }

    // ---- actions ----

    private JsonObject action(String action, JsonObject req, Caller c) {
        switch (action) {
            case "listings" -> {
                JsonObject item = req.has("item") && req.get("item").isJsonObject() ? req.getAsJsonObject("item") : null;
                if (item == null || str(item, "itemId").isBlank() || !item.has("count") || item.get("count").getAsInt() < 1) {
                    throw new Fail(400, "Kein g\u00fcltiges Item angegeben.");
                }
                String type = str(req, "listingType").trim().toUpperCase(Locale.ROOT).equals("REQUEST") ? "REQUEST" : "OFFER";
                JsonObject p = obj("item", item, "listingType", type);
                if (req.has("priceLimit")) p.addProperty("priceLimit", amount(req, "priceLimit"));
                return append("LISTING_CREATE", c, p);
            }
            case "listings/price-limit" -> {
                Listing l = ownListing(req, c);
                open(l);
                JsonObject p = obj("listingBlockId", l.id);
                if (req.has("priceLimit") && !req.get("priceLimit").isJsonNull()) p.addProperty("priceLimit", amount(req, "priceLimit"));
                return append("LISTING_PRICE_UPDATE", c, p);
            }
            case "delete-listing" -> {
                Listing l = ownListing(req, c);
                if (l.acceptedBid != null && !l.complete) throw new Fail(409, "Ein laufender Handel kann nicht gel\u00f6scht werden.");
                return append("LISTING_DELETE", c, obj("listingBlockId", l.id));
            }
            case "bids" -> {
                Listing l = listing(req);
                open(l);
                if (l.owner.equals(c.pid)) throw new Fail(403, "Auf dein eigenes Inserat kannst du nicht bieten.");
                if (bids.values().stream().anyMatch(b -> b.listing.equals(l.id) && b.bidder.equals(c.pid) && !b.deleted && !b.rejected
                    && !hiddenByLimit(l, b.amount))) {
                    throw new Fail(409, "Du hast auf dieses Inserat bereits ein offenes Gebot.");
                }
                return append("BID_CREATE", c, obj("listingBlockId", l.id, "amount", amount(req, "amount"), "currency", "$"));
            }
            case "delete-bid", "reject-bid" -> {
                Listing l = listing(req);
                Bid b = bid(req, l);
                boolean reject = action.equals("reject-bid");
                if (reject ? !l.owner.equals(c.pid) : !(b.bidder.equals(c.pid) || l.owner.equals(c.pid))) {
                    throw new Fail(403, reject ? "Nur der Ersteller des Inserats kann Gebote ablehnen." : "Das ist nicht dein Gebot.");
                }
                if (b.id.equals(l.acceptedBid)) throw new Fail(409, "Das Gebot wurde bereits angenommen.");
                return append(reject ? "BID_REJECT" : "BID_DELETE", c, obj("listingBlockId", l.id, "bidBlockId", b.id));
            }
            case "counter-offers" -> {
                Listing l = listing(req);
                Bid b = bid(req, l);
                party(l, b, c);
                open(l);
                String lastActor = b.counterAuthor != null ? b.counterAuthor : b.bidder;
                if (!b.rejected && lastActor.equals(c.pid)) throw new Fail(409, "Du bist nicht am Zug: warte auf die Antwort der Gegenseite.");
                return append("COUNTER_OFFER_CREATE", c, obj("listingBlockId", l.id, "bidBlockId", b.id, "amount", amount(req, "amount"), "currency", "$"));
            }
            case "reject-counter-offer" -> {
                Listing l = listing(req);
                Bid b = counterDecision(req, l, c);
                return append("BID_REJECT", c, obj("listingBlockId", l.id, "bidBlockId", b.id, "counterOfferBlockId", b.counterId));
            }
            case "handover/start" -> {
                Listing l = trade(req, c);
                String route = str(req, "route").isBlank() ? "SHOP_CHEST" : str(req, "route");
                return append("HANDOVER_START", c, obj("listingBlockId", l.id, "bidBlockId", l.acceptedBid, "route", route));
            }
            case "handover/confirm-payment" -> {
                Listing l = trade(req, c);
                if (!c.pid.equals(l.seller)) throw new Fail(403, "Nur der Verk\u00e4ufer best\u00e4tigt den Zahlungseingang.");
                notComplete(l);
                BigDecimal net = amount(req, "amount");
                BigDecimal fee = req.has("fee") && !req.get("fee").isJsonNull() ? req.get("fee").getAsBigDecimal() : null;
                if (fee != null && fee.signum() < 0) throw new Fail(400, "Ung\u00fcltige Geb\u00fchr.");
                JsonObject p = obj("listingBlockId", l.id, "bidBlockId", l.acceptedBid, "amount", net, "grossAmount", fee == null ? net : net.add(fee),
                    "currency", str(req, "currency").isBlank() ? "$" : str(req, "currency"), "route", str(req, "route"));
                if (fee != null) p.addProperty("fee", fee);
                return completeIfSettled(l, c, append("PAYMENT_CONFIRMED", c, p));
            }
            case "handover/goods-sent", "handover/goods-received" -> {
                Listing l = trade(req, c);
                boolean sent = action.endsWith("sent");
                if (!c.pid.equals(sent ? l.seller : l.buyer)) {
                    throw new Fail(403, sent ? "Nur der Verk\u00e4ufer meldet versendete Ware." : "Nur der K\u00e4ufer best\u00e4tigt erhaltene Ware.");
                }
                notComplete(l);
                int count = req.has("count") ? req.get("count").getAsInt() : 0;
                if (count < 1) throw new Fail(400, "Ung\u00fcltige Anzahl.");
                JsonObject p = obj("listingBlockId", l.id, "bidBlockId", l.acceptedBid, "count", count, "route", str(req, "route"));
                return completeIfSettled(l, c, append(sent ? "GOODS_SENT" : "GOODS_RECEIVED", c, p));
            }
            case "handover/dispute" -> {
                Listing l = trade(req, c);
                if (l.disputedBy.contains(c.pid)) throw new Fail(409, "Du hast diesen Handel bereits beanstandet.");
                return append("TRADE_DISPUTED", c, obj("listingBlockId", l.id, "bidBlockId", l.acceptedBid, "reason", str(req, "reason")));
            }
            case "ratings" -> {
                Listing l = trade(req, c);
                if (!l.complete) throw new Fail(409, "Bewerten kannst du erst nach Abschluss des Handels.");
                if (l.ratedBy.containsKey(c.pid)) throw new Fail(409, "Du hast diesen Handel bereits bewertet.");
                int stars = req.has("stars") ? req.get("stars").getAsInt() : 0;
                if (stars < 1 || stars > 5) throw new Fail(400, "Bitte 1 bis 5 Sterne vergeben.");
                return append("TRADE_RATING", c, obj("listingBlockId", l.id, "bidBlockId", l.acceptedBid, "stars", stars));
            }
            default -> throw new Fail(404, "Unbekannte Aktion: " + action);
        }
    }

    /** The client's price-limit rule: with a limit p, OFFER bids below p - step(p) and REQUEST bids above p + step(p) are hidden. */
    private static boolean hiddenByLimit(Listing l, BigDecimal amount) {
        BigDecimal p = l.priceLimit;
        if (p == null || p.signum() <= 0) return false;
        String rate = "0.0025";
        for (String[] tier : new String[][] {{"100000", "0.05"}, {"1000000", "0.02"}, {"100000000", "0.01"}, {"500000000", "0.005"}}) {
            if (p.compareTo(new BigDecimal(tier[0])) <= 0) {
                rate = tier[1];
                break;
            }
        }
        BigDecimal step = p.multiply(new BigDecimal(rate)).max(BigDecimal.ONE);
        return "REQUEST".equals(l.type) ? amount.compareTo(p.add(step).setScale(2, RoundingMode.DOWN)) > 0
            : amount.compareTo(p.subtract(step).setScale(2, RoundingMode.UP).max(new BigDecimal("0.01"))) < 0;
    }

    private JsonObject accept(String action, JsonObject req, Caller c) {
        Listing l = listing(req);
        boolean counter = action.equals("accept-counter-offer");
        Bid b;
        if (counter) {
            b = counterDecision(req, l, c);
        } else {
            if (!l.owner.equals(c.pid)) throw new Fail(403, "Nur der Ersteller des Inserats kann ein Gebot annehmen.");
            b = bid(req, l);
            open(l);
        }
        boolean offer = !"REQUEST".equals(l.type);
        String seller = offer ? l.owner : b.bidder, buyer = offer ? b.bidder : l.owner;
        JsonObject p = obj("listingBlockId", l.id, "bidBlockId", b.id, "amount", counter ? b.counterAmount : b.amount, "currency", "$",
            "sellerName", nameOf(seller), "buyerName", nameOf(buyer));
        if (counter) p.addProperty("counterOfferBlockId", b.counterId);
        JsonObject r = submitted(append("SALE_ACCEPT", c, p));
        for (Map.Entry<String, JsonElement> e : obj("sellerName", nameOf(seller), "sellerUuid", uuidOf(seller), "buyerName", nameOf(buyer),
            "buyerUuid", uuidOf(buyer), "listingBlockId", l.id, "bidBlockId", b.id).entrySet()) {
            r.add(e.getKey(), e.getValue());
        }
        return r;
    }

    private JsonObject completeIfSettled(Listing l, Caller c, JsonObject block) {
        if (!l.complete && l.paid.compareTo(l.agreed) >= 0 && l.received >= l.count) {
            append("TRADE_COMPLETE", c, obj("listingBlockId", l.id, "bidBlockId", l.acceptedBid));
        }
        return block;
    }

    private Listing listing(JsonObject req) {
        Listing l = listings.get(str(req, "listingBlockId"));
        if (l == null || l.deleted) throw new Fail(404, "Inserat nicht gefunden oder gel\u00f6scht.");
        return l;
    }

    private Listing ownListing(JsonObject req, Caller c) {
        Listing l = listing(req);
        if (!l.owner.equals(c.pid)) throw new Fail(403, "Das ist nicht dein Inserat.");
        return l;
    }

    private static void open(Listing l) {
        if (l.acceptedBid != null) throw new Fail(409, "F\u00fcr dieses Inserat wurde bereits ein Gebot angenommen.");
    }

    private static void notComplete(Listing l) {
        if (l.complete) throw new Fail(409, "Dieser Handel ist bereits abgeschlossen.");
    }

    private Bid bid(JsonObject req, Listing l) {
        Bid b = bids.get(str(req, "bidBlockId"));
        if (b == null || !b.listing.equals(l.id)) throw new Fail(404, "Gebot nicht gefunden.");
        if (b.deleted) throw new Fail(410, "Das Gebot wurde zur\u00fcckgezogen.");
        return b;
    }

    private static void party(Listing l, Bid b, Caller c) {
        if (!l.owner.equals(c.pid) && !b.bidder.equals(c.pid)) throw new Fail(403, "Du bist an diesem Gebot nicht beteiligt.");
    }

    private Bid counterDecision(JsonObject req, Listing l, Caller c) {
        Bid b = bid(req, l);
        party(l, b, c);
        open(l);
        if (b.counterId == null || !b.counterId.equals(str(req, "counterOfferBlockId")) || b.rejected) {
            throw new Fail(409, "Dieses Gegenangebot ist nicht mehr aktuell.");
        }
        if (b.counterAuthor.equals(c.pid)) throw new Fail(403, "Auf dein eigenes Gegenangebot kannst du nicht antworten.");
        return b;
    }

    private Listing trade(JsonObject req, Caller c) {
        Listing l = listing(req);
        if (l.acceptedBid == null) throw new Fail(409, "F\u00fcr dieses Inserat gibt es noch keinen Handel.");
        if (req.has("bidBlockId") && !str(req, "bidBlockId").equals(l.acceptedBid)) throw new Fail(409, "Dieses Gebot wurde nicht angenommen.");
        if (!c.pid.equals(l.seller) && !c.pid.equals(l.buyer)) throw new Fail(403, "Du bist an diesem Handel nicht beteiligt.");
        return l;
    }

    private static BigDecimal amount(JsonObject req, String key) {
        BigDecimal v = req.has(key) && !req.get(key).isJsonNull() ? req.get(key).getAsBigDecimal() : null;
        if (v == null || v.signum() <= 0) throw new Fail(400, "Bitte einen Betrag gr\u00f6\u00dfer als 0 angeben.");
        return v;
    }

    private static JsonObject submitted(JsonObject block) {
        return obj("ok", true, "message", null, "block", withMine(block, true));
    }

    private static JsonObject withMine(JsonObject block, boolean mine) {
        JsonObject copy = block.deepCopy();
        copy.addProperty("mine", mine);
        return copy;
    }

    // ---- catalogue ----

    private JsonObject catalogSubmit(JsonObject req, Caller c) throws IOException {
        JsonObject item = record(req, c, catalogueKeys());
        return obj("ok", true, "status", item.get("status"), "message", item.get("message"));
    }

    private JsonObject catalogBatch(JsonObject req, Caller c) throws IOException {
        Set<String> keys = catalogueKeys();
        JsonArray results = new JsonArray();
        Map<String, Integer> counts = new HashMap<>();
        for (JsonElement e : req.has("items") && req.get("items").isJsonArray() ? req.getAsJsonArray("items") : new JsonArray()) {
            JsonObject item = record(e.isJsonObject() ? e.getAsJsonObject() : new JsonObject(), c, keys);
            counts.merge(str(item, "status"), 1, Integer::sum);
            results.add(obj("index", results.size(), "displayName", item.get("displayName"), "internalname", "",
                "status", item.get("status"), "message", item.get("message")));
        }
        int submitted = counts.getOrDefault("PENDING_REVIEW", 0), duplicates = counts.getOrDefault("DUPLICATE", 0);
        return obj("ok", true, "submitted", submitted, "duplicates", duplicates, "failed", results.size() - submitted - duplicates,
            "message", submitted + " Vorschl\u00e4ge warten auf Freigabe.", "items", results);
    }

    /** Judges one submission, stores it unless rejected, and adds its key to {@code keys}. */
    private JsonObject record(JsonObject req, Caller c, Set<String> keys) {
        int cmd = req.has("customModelData") ? req.get("customModelData").getAsInt() : 0;
        JsonObject s = obj("submittedAt", Instant.now().toString(), "playerName", c.name, "playerUuid", c.uuid, "itemId", str(req, "itemId"),
            "displayName", str(req, "displayName"), "customModelData", cmd, "itemSnbt", str(req, "itemSnbt"), "category", str(req, "category"));
        if (str(req, "itemId").isBlank() || str(req, "itemSnbt").isBlank()) {
            s.addProperty("status", "REJECTED");
            s.addProperty("message", "Item-ID oder SNBT fehlt.");
            return s;
        }
        boolean duplicate = !keys.add(catalogueKey(str(req, "displayName"), str(req, "itemId"), cmd));
        s.addProperty("status", duplicate ? "DUPLICATE" : "PENDING_REVIEW");
        s.add("message", duplicate ? new JsonPrimitive("Dieses Item ist schon im Katalog oder bereits eingereicht.") : JsonNull.INSTANCE);
        submissions.add(s);
        write("submissions.json", submissions);
        return s;
    }

    private Set<String> catalogueKeys() throws IOException {
        Set<String> keys = new HashSet<>();
        for (Path file : catalogueFiles()) {
            try {
                JsonObject e = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                int cmd = e.has("cmd") && !e.get("cmd").isJsonNull() ? e.get("cmd").getAsInt() : 0;
                keys.add(catalogueKey(str(e, "displayname"), str(e, "material"), cmd));
                keys.add(catalogueKey(str(e, "internalname"), str(e, "material"), cmd));
            } catch (RuntimeException ex) {
                System.out.println("skipping catalogue file " + file + ": " + ex);
            }
        }
        for (JsonElement e : submissions) {
            JsonObject s = e.getAsJsonObject();
            keys.add(catalogueKey(str(s, "displayName"), str(s, "itemId"), s.get("customModelData").getAsInt()));
        }
        return keys;
    }

    private static String catalogueKey(String name, String material, int cmd) {
        String m = material.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
        return name.replaceAll("[\u00a7&].", "").trim().toLowerCase(Locale.ROOT) + "|" + (m.contains(":") ? m : "minecraft:" + m) + "|" + Math.max(0, cmd);
    }

    private List<Path> catalogueFiles() throws IOException {
        if (!Files.isDirectory(settings.items)) return List.of();
        try (Stream<Path> files = Files.list(settings.items)) {
            return files.filter(f -> f.getFileName().toString().endsWith(".json") && Files.isRegularFile(f)).sorted().toList();
        }
    }

    private String catalogueVersion() throws IOException {
        MessageDigest md = digest("SHA-256");
        for (Path f : catalogueFiles()) {
            md.update(f.getFileName().toString().getBytes(StandardCharsets.UTF_8));
            md.update((byte) 0);
            md.update(Files.readAllBytes(f));
        }
        return HexFormat.of().formatHex(md.digest());
    }

    private byte[] catalogueZip() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Path f : catalogueFiles()) {
                zip.putNextEntry(new ZipEntry("items/" + f.getFileName()));
                zip.write(Files.readAllBytes(f));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    // ---- market ----

    /** The prices file holds {updatedAt?, prices:{MATERIAL:{buy,sell,buyOrders,sellOrders}}, shopPrices:{…}}. */
    private JsonObject referencePrices() throws IOException {
        if (!Files.isRegularFile(settings.prices)) return obj("ok", true, "enabled", false);
        byte[] raw = Files.readAllBytes(settings.prices);
        JsonObject file = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject r = obj("ok", true, "enabled", true, "updatedAt", file.has("updatedAt") ? str(file, "updatedAt")
            : Files.getLastModifiedTime(settings.prices).toInstant().truncatedTo(ChronoUnit.SECONDS).toString(),
            "version", HexFormat.of().formatHex(digest("SHA-256").digest(raw)).substring(0, 12));
        for (String group : List.of("prices", "shopPrices")) {
            JsonObject out = new JsonObject();
            for (Map.Entry<String, JsonElement> e : file.has(group) ? file.getAsJsonObject(group).entrySet() : Set.<Map.Entry<String, JsonElement>>of()) {
                JsonObject in = e.getValue().getAsJsonObject();
                String material = e.getKey().toUpperCase(Locale.ROOT);
                out.add(material, obj("material", material, "buy", in.get("buy"), "sell", in.get("sell"),
                    "buyOrders", in.has("buyOrders") ? in.get("buyOrders").getAsInt() : 0, "sellOrders", in.has("sellOrders") ? in.get("sellOrders").getAsInt() : 0));
            }
            r.addProperty(group.equals("prices") ? "count" : "shopCount", out.size());
            r.add(group, out);
        }
        return r;
    }

    // ---- update feeds ----

    /** The mod jars in the releases folder, newest version first. */
    private List<Jar> jars() throws IOException {
        List<Jar> jars = new ArrayList<>();
        if (!Files.isDirectory(releasesDir)) return jars;
        List<Path> files;
        try (Stream<Path> s = Files.list(releasesDir)) {
            files = s.filter(f -> f.getFileName().toString().endsWith(".jar")).sorted().toList();
        }
        for (Path f : files) {
            String version;
            try (ZipFile zip = new ZipFile(f.toFile()); InputStream in = zip.getInputStream(zip.getEntry("fabric.mod.json"))) {
                version = str(JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject(), "version");
            } catch (IOException | RuntimeException e) {
                System.out.println("skipping release " + f + ": " + e);
                continue;
            }
            if (version.isBlank()) continue;
            byte[] bytes = Files.readAllBytes(f);
            String name = f.getFileName().toString();
            Matcher mc = Pattern.compile("mc(\\d+\\.\\d+(?:\\.\\d+)?)").matcher(name.toLowerCase(Locale.ROOT));
            jars.add(new Jar(name, version, mc.find() ? mc.group(1) : "", HexFormat.of().formatHex(digest("SHA-512").digest(bytes)),
                HexFormat.of().formatHex(digest("SHA-256").digest(bytes)), bytes.length,
                Files.getLastModifiedTime(f).toInstant().truncatedTo(ChronoUnit.SECONDS).toString()));
        }
        jars.sort((a, b) -> compareVersions(b.version, a.version));
        return jars;
    }

    private static String downloadUrl(String base, Jar jar) {
        return base + "/downloads/" + URLEncoder.encode(jar.file, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private JsonArray modrinthVersions(String projectId, Map<String, String> query, String base) throws IOException {
        JsonArray wanted = query.containsKey("game_versions") ? JsonParser.parseString(query.get("game_versions")).getAsJsonArray() : new JsonArray();
        JsonArray out = new JsonArray();
        for (Jar jar : jars()) {
            // A jar whose name carries no mc<version> tag passes any game_versions filter and is
            // reported with the requested versions. Modrinth lists a version only for the game
            // versions it was uploaded with.
            if (!jar.gameVersion.isEmpty() && !wanted.isEmpty() && !wanted.contains(new JsonPrimitive(jar.gameVersion))) continue;
            JsonArray games = new JsonArray();
            if (jar.gameVersion.isEmpty()) games.addAll(wanted);
            else games.add(jar.gameVersion);
            JsonArray files = new JsonArray();
            // Only a sha512 hash is given, while Modrinth gives both sha1 and sha512 for each
            // file.
            files.add(obj("hashes", obj("sha512", jar.sha512), "url", downloadUrl(base, jar), "filename", jar.file, "primary", true, "size", jar.size));
            JsonArray loaders = new JsonArray();
            loaders.add("fabric");
            // The version type comes only from a '-' in the version, so alpha never appears, while
            // Modrinth uses the type set at upload. Modrinth fields such as dependencies,
            // changelog and downloads are left out.
            out.add(obj("id", jar.sha256.substring(0, 8), "project_id", projectId, "name", "OPKONTOR " + jar.version,
                "version_number", jar.version, "version_type", jar.version.contains("-") ? "beta" : "release",
                "date_published", jar.date, "loaders", loaders, "game_versions", games, "files", files));
        }
        return out;
    }

    /** One release per version, newest first. */
    private List<JsonObject> githubReleases(String base) throws IOException {
        Map<String, JsonObject> releases = new LinkedHashMap<>();
        for (Jar jar : jars()) {
            // Prerelease is derived from a '-' in the version, not from a flag chosen when
            // publishing as on GitHub. Jars sharing a version become assets of one release.
            // Release ids and page URLs are left out.
            releases.computeIfAbsent(jar.version, v -> obj("tag_name", "v" + v, "name", "OPKONTOR " + v, "draft", false,
                    "prerelease", v.contains("-"), "published_at", jar.date, "assets", new JsonArray()))
                .getAsJsonArray("assets").add(obj("name", jar.file, "browser_download_url", downloadUrl(base, jar),
                    "digest", "sha256:" + jar.sha256, "size", jar.size, "content_type", "application/java-archive"));
        }
        return new ArrayList<>(releases.values());
    }

    /** Dotted numeric core, then a '-' prerelease sorts lower, then a numeric '+' build number. */
    static int compareVersions(String a, String b) {
        String[] x = splitVersion(a), y = splitVersion(b);
        String[] cx = x[0].split("\\."), cy = y[0].split("\\.");
        for (int i = 0; i < Math.max(cx.length, cy.length); i++) {
            int c = Long.compare(number(i < cx.length ? cx[i] : "0"), number(i < cy.length ? cy[i] : "0"));
            if (c != 0) return c;
        }
        if (x[1].isEmpty() != y[1].isEmpty()) return x[1].isEmpty() ? 1 : -1;
        int c = x[1].compareTo(y[1]);
        return c != 0 ? c : Long.compare(number(x[2]), number(y[2]));
    }

    private static String[] splitVersion(String v) {
        String s = v.trim().toLowerCase(Locale.ROOT).replaceFirst("^v", "");
        int plus = s.indexOf('+');
        String build = plus >= 0 ? s.substring(plus + 1) : "";
        s = plus >= 0 ? s.substring(0, plus) : s;
        int dash = s.indexOf('-');
        return new String[] {dash >= 0 ? s.substring(0, dash) : s, dash >= 0 ? s.substring(dash + 1) : "", build};
    }

    private static long number(String s) {
        String digits = s.replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits.length() > 18 ? digits.substring(0, 18) : digits);
    }

    // ---- helpers ----

    /** Sorted keys, no whitespace, non-ASCII escaped as \\uXXXX, numbers as plain decimals. */
    static String canonical(JsonElement e) {
        StringBuilder sb = new StringBuilder();
        canonical(e, sb);
        return sb.toString();
    }

    private static void canonical(JsonElement e, StringBuilder sb) {
        if (e.isJsonNull()) {
            sb.append("null");
        } else if (e.isJsonObject()) {
            String sep = "{";
            for (String k : new TreeSet<>(e.getAsJsonObject().keySet())) {
                sb.append(sep);
                quote(k, sb);
                sb.append(':');
                canonical(e.getAsJsonObject().get(k), sb);
                sep = ",";
            }
            sb.append(sep.equals("{") ? "{}" : "}");
        } else if (e.isJsonArray()) {
            String sep = "[";
            for (JsonElement v : e.getAsJsonArray()) {
                sb.append(sep);
                canonical(v, sb);
                sep = ",";
            }
            sb.append(sep.equals("[") ? "[]" : "]");
        } else if (e.getAsJsonPrimitive().isString()) {
            quote(e.getAsString(), sb);
        } else {
            sb.append(e.getAsJsonPrimitive().isBoolean() ? e.getAsString() : e.getAsBigDecimal().toPlainString());
        }
    }

    private static void quote(String s, StringBuilder sb) {
        sb.append('"');
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
            else if (ch < 0x20 || ch > 0x7e) sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        }
        sb.append('"');
    }

    /** A JSON object from key/value pairs; values are JsonElements, numbers, booleans, strings or null. */
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v == null ? JsonNull.INSTANCE : v instanceof JsonElement e ? e : v instanceof Number n ? new JsonPrimitive(n)
                : v instanceof Boolean b ? new JsonPrimitive(b) : new JsonPrimitive(v.toString()));
        }
        return o;
    }

    static String sha256(String s) {
        return HexFormat.of().formatHex(digest("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
    }

    private static MessageDigest digest(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    private JsonElement read(String name, JsonElement fallback) throws IOException {
        Path file = settings.data.resolve(name);
        return Files.exists(file) ? JsonParser.parseString(Files.readString(file)) : fallback;
    }

    private void write(String name, JsonElement content) {
        try {
            Path tmp = settings.data.resolve(name + ".tmp");
            Files.writeString(tmp, GSON.toJson(content));
            Files.move(tmp, settings.data.resolve(name), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}
