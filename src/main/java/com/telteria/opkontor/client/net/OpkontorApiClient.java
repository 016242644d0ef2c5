/*
 * Wraps the OPKONTOR HTTP API as blocking calls: each trade, listing, rating, handover and catalog
 * method fills a request object and passes it to postAuthed, which writes a fresh AuthContext into
 * it through a setter lambda, and postRaw then sends it as JSON and parses the reply with Gson.
 * The AuthContext is copied from a CachedSession that currentAuth reuses while it still fits the
 * current class_2535 connection and has not expired; otherwise establishSession rebuilds it by
 * asking the API for a challenge and then posting a join to Mojang's session server. The two
 * market reads go through getRaw with no auth at all. Any non-2xx reply becomes an ApiException
 * carrying the status, and postAuthed drops the cached session on 401 and 403.
 */
package com.telteria.opkontor.client.net;

import com.telteria.opkontor.client.classes.AcceptBidRequest;
import com.telteria.opkontor.client.classes.AuthChallengeRequest;
import com.telteria.opkontor.client.classes.AuthChallengeResponse;
import com.telteria.opkontor.client.classes.AuthContext;
import com.telteria.opkontor.client.classes.CatalogBatchSubmitRequest;
import com.telteria.opkontor.client.classes.CatalogBatchSubmitResponse;
import com.telteria.opkontor.client.classes.CatalogSubmitRequest;
import com.telteria.opkontor.client.classes.CatalogSubmitResponse;
import com.telteria.opkontor.client.classes.CounterOfferDecisionRequest;
import com.telteria.opkontor.client.classes.CounterOfferRequest;
import com.telteria.opkontor.client.classes.CreateListingRequest;
import com.telteria.opkontor.client.classes.DeleteBidRequest;
import com.telteria.opkontor.client.classes.DeleteListingRequest;
import com.telteria.opkontor.client.classes.HandoverDisputeRequest;
import com.telteria.opkontor.client.classes.HandoverGoodsRequest;
import com.telteria.opkontor.client.classes.HandoverPaymentRequest;
import com.telteria.opkontor.client.classes.HandoverStartRequest;
import com.telteria.opkontor.client.classes.ItemPayload;
import com.telteria.opkontor.client.classes.MarketHistoryResponse;
import com.telteria.opkontor.client.classes.MarketReferencePricesResponse;
import com.telteria.opkontor.client.classes.PlaceBidRequest;
import com.telteria.opkontor.client.classes.SubmitBlockResponse;
import com.telteria.opkontor.client.classes.SyncRequest;
import com.telteria.opkontor.client.classes.SyncResponse;
import com.telteria.opkontor.client.classes.TabPlayer;
import com.telteria.opkontor.client.classes.TradeRatingRequest;
import com.telteria.opkontor.client.classes.TradeRevealResponse;
import com.telteria.opkontor.client.classes.UpdatePriceLimitRequest;
import com.telteria.opkontor.client.game.OpkontorTabList;
import com.telteria.opkontor.client.server.OpsuchtServerGuard;
import com.telteria.opkontor.client.util.OpkontorLog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2535;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_642;
import net.minecraft.class_746;

@Environment(EnvType.CLIENT)
public final class OpkontorApiClient {
	/**
	 * Shared by every request and response; built with default settings, so null fields are left
	 * out of the JSON that is sent.
	 */
	private static final Gson GSON = new GsonBuilder().create();
	private static final URI MOJANG_JOIN_URI = URI.create("https://sessionserver.mojang.com/session/minecraft/join");
	private static final String PRODUCTION_BASE_URL = "https://api.example";
	/**
	 * Resolved once when the class loads, so changing the property or environment variable later
	 * has no effect until restart.
	 */
	private static final String API_BASE_URL = resolveApiBaseUrl();
	/**
	 * Used for every API call except the catalog batch; the Mojang join uses its own 12 second
	 * limit.
	 */
	private static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(25);
	private static final Duration CATALOG_BATCH_TIMEOUT = Duration.ofMinutes(3);
	// Nach einem gescheiterten Mojang-Join wird die Session nur kurz wiederverwendet.
	private static final long JOIN_FAILED_RETRY_MILLIS = 30_000L;
	// Ohne Netzwerkverbindung (connection == null) gilt die Session nur fuer ein
	// begrenztes Zeitfenster und wird danach neu aufgebaut.
	private static final long NO_CONNECTION_FALLBACK_TTL_MILLIS = 5L * 60L * 1000L;

	/**
	 * Strips one trailing slash so paths beginning with "/" can be appended; a base ending in "//"
	 * keeps one of them.
	 */
	public static String apiBaseUrl() {
		return API_BASE_URL.endsWith("/") ? API_BASE_URL.substring(0, API_BASE_URL.length() - 1) : API_BASE_URL;
	}

	/**
	 * Outside a development environment the production address is always used. Inside one, the
	 * system property opkontor.apiBase wins over the OPKONTOR_API_BASE environment variable, a
	 * blank value counts as unset, and the chosen value is trimmed and logged.
	 */
	private static String resolveApiBaseUrl() {
		if (!FabricLoader.getInstance().isDevelopmentEnvironment()) {
			return PRODUCTION_BASE_URL;
		}

		String override = System.getProperty("opkontor.apiBase");
		if (override == null || override.isBlank()) {
			override = System.getenv("OPKONTOR_API_BASE");
		}

		if (override != null && !override.isBlank()) {
			OpkontorLog.info("Entwicklungsumgebung: OPKONTOR spricht mit " + override.trim() + " statt mit " + PRODUCTION_BASE_URL + ".");
			return override.trim();
		}

		return PRODUCTION_BASE_URL;
	}

	/**
	 * The same client sends both API requests and the Mojang join.
	 */
	private final HttpClient client = OpkontorHttp.api();
	// Volatile ohne Lock: bei gleichzeitigem Cache-Miss wird die Session eventuell doppelt aufgebaut.
	private volatile CachedSession cachedSession;

	/**
	 * Sends the last known index with the current tab list; a null ratingsVersion is sent as an
	 * empty string rather than being dropped from the JSON.
	 */
	public SyncResponse sync(long lastIndex, String ratingsVersion) throws IOException, InterruptedException {
		SyncRequest request = new SyncRequest();
		request.lastIndex = lastIndex;
		request.tabPlayers = currentTabPlayers();
		request.ratingsVersion = ratingsVersion == null ? "" : ratingsVersion;

		return postAuthed("/api/v1/sync", request, auth -> request.auth = auth, SyncResponse.class);
	}

	/**
	 * stars is passed on unchanged, with no range check in this class.
	 */
	public SubmitBlockResponse rateTrade(String listingBlockId, String bidBlockId, int stars) throws IOException, InterruptedException {
		TradeRatingRequest request = new TradeRatingRequest();
		request.listingBlockId = listingBlockId;
		request.bidBlockId = bidBlockId;
		request.stars = stars;

		return postAuthed("/api/v1/ratings", request, auth -> request.auth = auth, SubmitBlockResponse.class);
	}

	/**
	 * The listing type is normalised first, so only "OFFER" or "REQUEST" ever reaches the server.
	 */
	public SubmitBlockResponse createListing(ItemPayload item, String listingType, BigDecimal priceLimit) throws IOException, InterruptedException {
		CreateListingRequest request = new CreateListingRequest();
		request.item = item;
		request.listingType = normalizeListingType(listingType);
		request.priceLimit = priceLimit;

		return postAuthed("/api/v1/listings", request, auth -> request.auth = auth, SubmitBlockResponse.class);
	}

	/**
	 * Single-item variant; it uses the 25 second default timeout, unlike submitCatalogBatch.
	 */
	public CatalogSubmitResponse submitCatalogItem(String itemId, String displayName, int customModelData, String itemSnbt, String category) throws IOException, InterruptedException {
		CatalogSubmitRequest request = new CatalogSubmitRequest();
		request.itemId = itemId;
		request.displayName = displayName;
		request.customModelData = customModelData;
		request.itemSnbt = itemSnbt;
		request.category = category;

		return postAuthed("/api/v1/catalog/submit", request, auth -> request.auth = auth, CatalogSubmitResponse.class);
	}

	/**
	 * Meldet mehrere Katalog-Eintraege in einer Anfrage, mit laengerem Timeout.
	 * Der Aufruf blockiert.
	 */
	public CatalogBatchSubmitResponse submitCatalogBatch(List<CatalogBatchSubmitRequest.Item> items) throws IOException, InterruptedException {
		CatalogBatchSubmitRequest request = new CatalogBatchSubmitRequest();
		request.items = items;

		// The three minute timeout also applies to the retried request after a 401, so one call
		// can block for about twice that plus the session rebuild.
		return postAuthed("/api/v1/catalog/submit-batch", request, auth -> request.auth = auth, CatalogBatchSubmitResponse.class, CATALOG_BATCH_TIMEOUT);
	}

	public SubmitBlockResponse placeBid(String listingBlockId, BigDecimal amount) throws IOException, InterruptedException {
		PlaceBidRequest request = new PlaceBidRequest();
		request.listingBlockId = listingBlockId;
		request.amount = amount;

		return postAuthed("/api/v1/bids", request, auth -> request.auth = auth, SubmitBlockResponse.class);
	}

	/**
	 * Unlike most calls here, accepting returns a TradeRevealResponse instead of a
	 * SubmitBlockResponse.
	 */
	public TradeRevealResponse acceptBid(String listingBlockId, String bidBlockId) throws IOException, InterruptedException {
		AcceptBidRequest request = new AcceptBidRequest();
		request.listingBlockId = listingBlockId;
		request.bidBlockId = bidBlockId;

		return postAuthed("/api/v1/accept-bid", request, auth -> request.auth = auth, TradeRevealResponse.class);
	}

	public SubmitBlockResponse deleteBid(String listingBlockId, String bidBlockId) throws IOException, InterruptedException {
		DeleteBidRequest request = new DeleteBidRequest();
		request.listingBlockId = listingBlockId;
		request.bidBlockId = bidBlockId;

		return postAuthed("/api/v1/delete-bid", request, auth -> request.auth = auth, SubmitBlockResponse.class);
	}

	/**
	 * Reuses the DeleteBidRequest shape; only the endpoint differs from deleteBid.
	 */
	public SubmitBlockResponse rejectBid(String listingBlockId, String bidBlockId) throws IOException, InterruptedException {
		DeleteBidRequest request = new DeleteBidRequest();
		request.listingBlockId = listingBlockId;
		request.bidBlockId = bidBlockId;

		return postAuthed("/api/v1/reject-bid", request, auth -> request.auth = auth, SubmitBlockResponse.class);
	}

	public SubmitBlockResponse startHandover(String listingBlockId, String bidBlockId, String route) throws IOException, InterruptedException {
		HandoverStartRequest request = new HandoverStartRequest();
		request.listingBlockId = listingBlockId;
		request.bidBlockId = bidBlockId;
		request.route = route;

		return postAuthed("/api/v1/handover/start", request, auth -> request.auth = auth, SubmitBlockResponse.class);
	}

	/**
	 * amount and fee stay BigDecimal so Gson writes them as exact decimal numbers.
	 */
	public SubmitBlockResponse confirmPayment(String listingBlockId, String bidBlockId, BigDecimal amount, BigDecimal fee, String route) throws IOException, InterruptedException {
		HandoverPaymentRequest request = new HandoverPaymentRequest();
		request.listingBlockId = listingBlockId;
		request.bidBlockId = bidBlockId;
		request.amount = amount;
		request.fee = fee;
		request.route = route;

		return postAuthed("/api/v1/handover/confirm-payment", request, auth -> request.auth = auth, SubmitBlockResponse.class);
	}

	/**
	 * Shares its request shape with confirmGoodsReceived; only the path passed to goods differs.
	 */
	public SubmitBlockResponse confirmGoodsSent(String listingBlockId, String bidBlockId, int count, String route) throws IOException, InterruptedException {
		return goods("/api/v1/handover/goods-sent", listingBlockId, bidBlockId, count, route);
	}

	public SubmitBlockResponse confirmGoodsReceived(String listingBlockId, String bidBlockId, int count, String route) throws IOException, InterruptedException {
		return goods("/api/v1/handover/goods-received", listingBlockId, bidBlockId, count, route);
	}

	/**
	 * Common builder for both goods confirmations; count and route are sent as given.
	 */
	private SubmitBlockResponse goods(String path, String listingBlockId, String bidBlockId, int count, String route) throws IOException, InterruptedException {
		HandoverGoodsRequest request = new HandoverGoodsRequest();
		request.listingBlockId = listingBlockId;
		request.bidBlockId = bidBlockId;
		request.count = count;
		request.route = route;

		return postAuthed(path, request, auth -> request.auth = auth, SubmitBlockResponse.class);
	}

	public SubmitBlockResponse disputeTrade(String listingBlockId, String bidBlockId, String reason) throws IOException, InterruptedException {
		HandoverDisputeRequest request = new HandoverDisputeRequest();
		request.listingBlockId = listingBlockId;
		request.bidBlockId = bidBlockId;
		// A null reason becomes an empty string so the field is always present in the JSON.
		request.reason = reason == null ? "" : reason;

		return postAuthed("/api/v1/handover/dispute", request, auth -> request.auth = auth, SubmitBlockResponse.class);
	}

	public SubmitBlockResponse deleteListing(String listingBlockId) throws IOException, InterruptedException {
		DeleteListingRequest request = new DeleteListingRequest();
		request.listingBlockId = listingBlockId;

		return postAuthed("/api/v1/delete-listing", request, auth -> request.auth = auth, SubmitBlockResponse.class);
	}

	public SubmitBlockResponse updatePriceLimit(String listingBlockId, BigDecimal priceLimit) throws IOException, InterruptedException {
		UpdatePriceLimitRequest request = new UpdatePriceLimitRequest();
		request.listingBlockId = listingBlockId;
		request.priceLimit = priceLimit;

		// With default Gson settings a null priceLimit is omitted from the body, not sent as JSON
		// null.
		return postAuthed("/api/v1/listings/price-limit", request, auth -> request.auth = auth, SubmitBlockResponse.class);
	}

	public SubmitBlockResponse createCounterOffer(String listingBlockId, String bidBlockId, BigDecimal amount) throws IOException, InterruptedException {
		CounterOfferRequest request = new CounterOfferRequest();
		request.listingBlockId = listingBlockId;
		request.bidBlockId = bidBlockId;
		request.amount = amount;

		return postAuthed("/api/v1/counter-offers", request, auth -> request.auth = auth, SubmitBlockResponse.class);
	}

	public TradeRevealResponse acceptCounterOffer(String listingBlockId, String bidBlockId, String counterOfferBlockId) throws IOException, InterruptedException {
		CounterOfferDecisionRequest request = new CounterOfferDecisionRequest();
		request.listingBlockId = listingBlockId;
		request.bidBlockId = bidBlockId;
		request.counterOfferBlockId = counterOfferBlockId;

		// Returns a TradeRevealResponse like acceptBid; the reject variant below returns a
		// SubmitBlockResponse.
		return postAuthed("/api/v1/accept-counter-offer", request, auth -> request.auth = auth, TradeRevealResponse.class);
	}

	public SubmitBlockResponse rejectCounterOffer(String listingBlockId, String bidBlockId, String counterOfferBlockId) throws IOException, InterruptedException {
		CounterOfferDecisionRequest request = new CounterOfferDecisionRequest();
		request.listingBlockId = listingBlockId;
		request.bidBlockId = bidBlockId;
		request.counterOfferBlockId = counterOfferBlockId;

		return postAuthed("/api/v1/reject-counter-offer", request, auth -> request.auth = auth, SubmitBlockResponse.class);
	}

	public MarketReferencePricesResponse getMarketReferencePrices() throws IOException, InterruptedException {
		// Unauthenticated GET: no AuthContext, no session setup and no retry.
		return getRaw("/api/v1/market/reference-prices", MarketReferencePricesResponse.class);
	}

	public MarketHistoryResponse getMarketHistory(String material) throws IOException, InterruptedException {
		// The material is encoded as one path segment, so a null material yields a path ending in
		// "/", and a value such as "a/b" becomes "a%2Fb" rather than adding a segment.
		String encoded = URLEncoder.encode(material == null ? "" : material, StandardCharsets.UTF_8);

		return getRaw("/api/v1/market/history/" + encoded, MarketHistoryResponse.class);
	}

	/**
	 * Builds a new AuthContext on every call from the cached or rebuilt session. The mod version
	 * is read again each time rather than taken from the session.
	 */
	private AuthContext currentAuth() throws IOException, InterruptedException {
		class_310 mc = class_310.method_1551();

		if (mc.field_1724 == null) {
			throw new IllegalStateException("OPKONTOR braucht einen eingeloggten Spieler.");
		}

		// Runs before the session lookup, so it is reached for every authed request before this
		// method makes any network call.
		OpsuchtServerGuard.enforce(mc);

		class_2535 connection = currentConnection(mc);
		CachedSession session = cachedSession;

		// A rebuild happens when there is no session, when its expiry has passed, or when the
		// connection differs from the one it was built on. Two threads can both rebuild here.
		if (session == null || !session.isReusableFor(connection)) {
			session = establishSession(mc, connection);
			cachedSession = session;
		}

		AuthContext auth = new AuthContext();
		auth.playerUuid = session.playerUuid;
		auth.playerName = session.playerName;
		auth.serverAddress = session.serverAddress;
		auth.worldId = session.worldId;
		auth.challengeId = session.challengeId;
		auth.serverId = session.serverId;
		auth.clientJoinFailed = session.clientJoinFailed;
		auth.modVersion = currentModVersion();

		return auth;
	}

	/**
	 * Gathers identity and location: serverAddress falls back to "singleplayer" when method_1558
	 * or its field_3761 is null, and worldId falls back to "unknown" when field_1687 is null.
	 */
	private CachedSession establishSession(class_310 mc, class_2535 connection) throws IOException, InterruptedException {
		UUID uuid = currentUuid(mc);
		String playerName = currentPlayerName(mc);
		class_642 server = mc.method_1558();
		class_638 level = mc.field_1687;
		String serverAddress = server != null && server.field_3761 != null ? server.field_3761 : "singleplayer";
		String worldId = level == null ? "unknown" : level.method_27983().method_29177().toString();

		AuthChallengeRequest challengeRequest = new AuthChallengeRequest();
		challengeRequest.playerUuid = uuid.toString();
		challengeRequest.playerName = playerName;
		challengeRequest.serverAddress = serverAddress;
		challengeRequest.worldId = worldId;
		challengeRequest.modVersion = currentModVersion();

		// Posted without auth through postRaw, because no session exists yet; an ApiException here
		// propagates out of currentAuth and nothing is cached.
		AuthChallengeResponse challenge = postRaw("/api/v1/auth/challenge", challengeRequest, AuthChallengeResponse.class);

		// A null body or ok == false aborts with the server's message, or a generic one when none
		// is given.
		if (challenge == null || !challenge.ok) {
			throw new IOException(challenge == null || challenge.message == null ? "OPKONTOR-Auth-Challenge fehlgeschlagen." : challenge.message);
		}

		boolean joinFailed = false;

		// The join is skipped when the challenge reports Mojang downtime or in development;
		// joinFailed then stays false. Only the temporary-unavailability exception is caught, so
		// SessionExpiredException and the blank-token IOException abort the rebuild and leave the
		// cache unchanged.
		if (!challenge.mojangDowntime && !isLocalDevelopment()) {
			try {
				joinMojang(challenge, uuid, mc.method_1548().method_1674());
			} catch (MojangTemporarilyUnavailableException ignored) {
				joinFailed = true;
			}
		}

		// Gescheiterter Join oder fehlende Verbindung: Session laeuft nach einer Frist ab.
		// Sonst ist sie nur an die Verbindung gebunden.
		long fallbackExpiryMillis;

		// Worked example: a join that fails at 1,000,000 ms expires at 1,030,000 ms, so the next
		// call after that retries the join. Without a connection the window is 300,000 ms. The
		// value 0 means no time limit, and the session lives as long as its connection matches.
		if (joinFailed) {
			fallbackExpiryMillis = System.currentTimeMillis() + JOIN_FAILED_RETRY_MILLIS;
		} else if (connection == null) {
			fallbackExpiryMillis = System.currentTimeMillis() + NO_CONNECTION_FALLBACK_TTL_MILLIS;
		} else {
			fallbackExpiryMillis = 0L;
		}

		return new CachedSession(connection, challenge.challengeId, challenge.serverId, uuid.toString(), playerName, serverAddress, worldId, joinFailed, fallbackExpiryMillis);
	}

	/**
	 * Null when method_1562 returns null; sessions built then get the five minute expiry.
	 */
	private static class_2535 currentConnection(class_310 mc) {
		class_634 listener = mc.method_1562();
		return listener == null ? null : listener.method_48296();
	}

	/**
	 * The next currentAuth call sees null and builds a new session.
	 */
	private void invalidateAuthSession() {
		cachedSession = null;
	}

	private static boolean isLocalDevelopment() {
		return FabricLoader.getInstance().isDevelopmentEnvironment();
	}

	/**
	 * Falls back to "0.0.0" when no mod container with the id "opkontor" is found; the same value
	 * goes into the challenge and into each AuthContext.
	 */
	private static String currentModVersion() {
		return FabricLoader.getInstance()
				.getModContainer("opkontor")
				.map(container -> container.getMetadata().getVersion().getFriendlyString())
				.orElse("0.0.0");
	}

	/**
	 * Prefers the id from method_1548().method_44717(), falls back to method_5667 on field_1724,
	 * and throws only when both are missing.
	 */
	private static UUID currentUuid(class_310 mc) {
		UUID profileId = mc.method_1548().method_44717();

		if (profileId != null) {
			return profileId;
		}

		class_746 player = mc.field_1724;

		if (player == null) {
			throw new IllegalStateException("OPKONTOR braucht einen eingeloggten Spieler.");
		}

		return player.method_5667();
	}

	/**
	 * A null or blank name is replaced by the UUID string, so playerName is never blank.
	 */
	private static String currentPlayerName(class_310 mc) {
		String name = mc.method_1548().method_1676();
		return name == null || name.isBlank() ? currentUuid(mc).toString() : name;
	}

	/**
	 * The token is checked first; a blank token throws a plain IOException, which is not treated
	 * as temporary and so stops session setup.
	 */
	private void joinMojang(AuthChallengeResponse challenge, UUID uuid, String accessToken) throws IOException, InterruptedException {
		if (accessToken == null || accessToken.isBlank()) {
			throw new IOException("Minecraft-Access-Token ist leer. Bitte neu im Launcher anmelden.");
		}

		MojangJoinRequest join = new MojangJoinRequest();
		join.accessToken = accessToken;
		// selectedProfile is the UUID without dashes, e.g. "123e4567-e89b-12d3-a456-426614174000"
		// becomes "123e4567e89b12d3a456426614174000"; serverId is copied from the challenge
		// response.
		join.selectedProfile = uuid.toString().replace("-", "");
		join.serverId = challenge.serverId;

		HttpRequest request = HttpRequest.newBuilder(MOJANG_JOIN_URI)
				.timeout(Duration.ofSeconds(12))
				.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(join)))
				.build();

		HttpResponse<String> response;

		// Only I/O failures while sending are wrapped as temporary; InterruptedException
		// propagates unchanged.
		try {
			response = client.send(request, HttpResponse.BodyHandlers.ofString());
		} catch (IOException e) {
			throw new MojangTemporarilyUnavailableException(e);
		}

		// 204 is the only status accepted as success; any other 2xx code, such as 200, ends in
		// SessionExpiredException below.
		if (response.statusCode() == 204) {
			return;
		}

		// 5xx und 429 gelten als voruebergehender Mojang-Ausfall, alle anderen Fehlercodes als abgelaufene Sitzung.
		if (response.statusCode() >= 500 || response.statusCode() == 429) {
			throw new MojangTemporarilyUnavailableException(new IOException("Mojang temporär nicht erreichbar: HTTP " + response.statusCode()));
		}

		// For example, HTTP 403 lands here and leaves establishSession as an IOException, so no
		// session is cached.
		throw new SessionExpiredException("Deine Minecraft-Sitzung ist abgelaufen oder ungültig. Bitte starte Minecraft über den Launcher neu, damit eine frische Sitzung erstellt wird. (Mojang HTTP " + response.statusCode() + ")");
	}

	private <T> T postAuthed(String path, Object body, Consumer<AuthContext> authSink, Class<T> type) throws IOException, InterruptedException {
		return postAuthed(path, body, authSink, type, DEFAULT_TIMEOUT);
	}

	/**
	 * The request object is serialised inside postRaw, so the auth written by authSink is already
	 * part of the sent body. After a 401 the session is dropped and a new AuthContext overwrites
	 * the old one before the single retry. A second 401 propagates with no further invalidation,
	 * and I/O errors that are not ApiException leave the session untouched.
	 */
	private <T> T postAuthed(String path, Object body, Consumer<AuthContext> authSink, Class<T> type, Duration timeout) throws IOException, InterruptedException {
		authSink.accept(currentAuth());

		try {
			return postRaw(path, body, type, timeout);
		} catch (ApiException e) {
			// 401: Session neu aufbauen und die Anfrage einmal wiederholen.
			// 403: Session verwerfen, Fehler aber weitergeben.
			if (e.statusCode == 401) {
				invalidateAuthSession();
				authSink.accept(currentAuth());
				return postRaw(path, body, type, timeout);
			}
			// A 403 still drops the session, so the next call starts with a new challenge, but the
			// current call fails.
			if (e.statusCode == 403) {
				invalidateAuthSession();
			}
			throw e;
		}
	}

	/**
	 * Same status handling as postRaw, but with no request body, no Content-Type and the default
	 * timeout only.
	 */
	private <T> T getRaw(String path, Class<T> type) throws IOException, InterruptedException {
		String base = API_BASE_URL.endsWith("/") ? API_BASE_URL.substring(0, API_BASE_URL.length() - 1) : API_BASE_URL;
		// Explizit HTTP/1.1.
		HttpRequest request = HttpRequest.newBuilder(URI.create(base + path))
				.version(HttpClient.Version.HTTP_1_1)
				.timeout(DEFAULT_TIMEOUT)
				.header("Accept", "application/json")
				.GET()
				.build();
		HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
		// Any 2xx status counts as success; an empty body, e.g. on 204, makes Gson return null.
		if (response.statusCode() >= 200 && response.statusCode() < 300) {
			return GSON.fromJson(response.body(), type);
		}
		String message = extractMessage(response.body());
		// For example, a 404 with body {"message":"x"} throws ApiException(404, "x (HTTP 404)").
		throw new ApiException(response.statusCode(), message + " (HTTP " + response.statusCode() + ")");
	}

	private <T> T postRaw(String path, Object body, Class<T> type) throws IOException, InterruptedException {
		return postRaw(path, body, type, DEFAULT_TIMEOUT);
	}

	/**
	 * Serialises body at call time, so any auth field must be set before this is called. A non-2xx
	 * reply throws ApiException with the status and the extracted message.
	 */
	private <T> T postRaw(String path, Object body, Class<T> type, Duration timeout) throws IOException, InterruptedException {
		String base = API_BASE_URL.endsWith("/") ? API_BASE_URL.substring(0, API_BASE_URL.length() - 1) : API_BASE_URL;
		String json = GSON.toJson(body);
		// Explizit HTTP/1.1, wie in getRaw.
		HttpRequest request = HttpRequest.newBuilder(URI.create(base + path))
				.version(HttpClient.Version.HTTP_1_1)
				.timeout(timeout)
				.header("Content-Type", "application/json; charset=utf-8")
				.header("Accept", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(json))
				.build();
		HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

		if (response.statusCode() >= 200 && response.statusCode() < 300) {
			return GSON.fromJson(response.body(), type);
		}

		String message = extractMessage(response.body());
		throw new ApiException(response.statusCode(), message + " (HTTP " + response.statusCode() + ")");
	}

	/**
	 * Returns the "message" field of a JSON error object when present. A body that Gson cannot
	 * parse, or one without that field, is returned as it stands.
	 */
	private String extractMessage(String body) {
		try {
			ErrorBody error = GSON.fromJson(body, ErrorBody.class);
			if (error != null && error.message != null) {
				return error.message;
			}
		} catch (Exception ignored) {
			// A body that does not parse falls through to the fallback below.
		}
		// Without a message the raw body is used, or "API-Fehler" when it is null or blank.
		return body == null || body.isBlank() ? "API-Fehler" : body;
	}

	/**
	 * Taken fresh for each sync request from OpkontorTabList.current().
	 */
	private List<TabPlayer> currentTabPlayers() {
		return OpkontorTabList.current();
	}

	/**
	 * Trims and upper-cases with Locale.ROOT, so the result does not depend on the default locale.
	 * Examples: " request " becomes "REQUEST"; null, blank and "auction" all become "OFFER".
	 */
	private String normalizeListingType(String listingType) {
		if (listingType == null || listingType.isBlank()) {
			return "OFFER";
		}

		String normalized = listingType.trim().toUpperCase(Locale.ROOT);

		if ("OFFER".equals(normalized) || "REQUEST".equals(normalized)) {
			return normalized;
		}

		return "OFFER";
	}

	@Environment(EnvType.CLIENT)
	private static final class MojangJoinRequest {
		String accessToken;
		String selectedProfile;
		String serverId;
	}

	@Environment(EnvType.CLIENT)
	private static final class ErrorBody {
		String message;
	}

	@Environment(EnvType.CLIENT)
	public static final class ApiException extends IOException {
		private static final long serialVersionUID = 1L;

		public final int statusCode;

		public ApiException(int statusCode, String message) {
			super(message);
			this.statusCode = statusCode;
		}
	}

	/**
	 * Wird geworfen, wenn Mojang den Join mit einem Fehlercode unter 500
	 * (ausser 429) ablehnt, die Minecraft-Sitzung also ungueltig ist.
	 */
	@Environment(EnvType.CLIENT)
	public static final class SessionExpiredException extends IOException {
		private static final long serialVersionUID = 1L;

		/**
		 * Thrown only from joinMojang; it leaves through currentAuth and postAuthed as an ordinary
		 * IOException.
		 */
		SessionExpiredException(String message) {
			super(message);
		}
	}

	/**
	 * Mojang ist voruebergehend nicht erreichbar; die Session wird dann mit
	 * clientJoinFailed markiert statt abgebrochen.
	 */
	@Environment(EnvType.CLIENT)
	private static final class MojangTemporarilyUnavailableException extends IOException {
		private static final long serialVersionUID = 1L;

		/**
		 * Caught only in establishSession; the cause keeps the underlying network error or HTTP
		 * status message.
		 */
		MojangTemporarilyUnavailableException(Throwable cause) {
			super(cause);
		}
	}

	/**
	 * Zwischengespeicherte Auth-Session.
	 *
	 * <p>Die Session ist an die Verbindung gebunden, in der sie erstellt wurde,
	 * und wird nur fuer dieselbe Verbindung wiederverwendet.
	 *
	 * <p>Ist eine Ablaufzeit gesetzt, wird die Session nach deren Ende verworfen
	 * und neu aufgebaut.
	 */
	@Environment(EnvType.CLIENT)
	private static final class CachedSession {
		/**
		 * Null bedeutet: beim Erstellen gab es keine Netzwerkverbindung.
		 */
		final WeakReference<class_2535> connectionRef;
		/**
		 * challengeId and serverId come from the challenge response and are copied into every
		 * AuthContext built from this session.
		 */
		final String challengeId;
		final String serverId;
		final String playerUuid;
		final String playerName;
		final String serverAddress;
		final String worldId;
		/**
		 * True when the Mojang join failed temporarily; the server receives it as
		 * clientJoinFailed.
		 */
		final boolean clientJoinFailed;
		final long fallbackExpiryMillis;

		CachedSession(class_2535 connection, String challengeId, String serverId, String playerUuid, String playerName, String serverAddress, String worldId, boolean clientJoinFailed, long fallbackExpiryMillis) {
			// A weak reference, so the cache does not keep an old connection alive. Once it is
			// collected, get() returns null, which never equals a live connection, and the session
			// is rebuilt.
			this.connectionRef = connection == null ? null : new WeakReference<>(connection);
			this.challengeId = challengeId;
			this.serverId = serverId;
			this.playerUuid = playerUuid;
			this.playerName = playerName;
			this.serverAddress = serverAddress;
			this.worldId = worldId;
			this.clientJoinFailed = clientJoinFailed;
			this.fallbackExpiryMillis = fallbackExpiryMillis;
		}

		/**
		 * The expiry is checked first, whatever the connection. After that, identity decides: a
		 * session built on connection A is not reused on B, and one built with no connection is
		 * reused only while there is still none. For example, a session built before any
		 * connection is dropped as soon as a connection exists.
		 */
		boolean isReusableFor(class_2535 connection) {
			if (fallbackExpiryMillis > 0L && System.currentTimeMillis() >= fallbackExpiryMillis) {
				return false;
			}
			if (connection != null) {
				return connectionRef != null && connectionRef.get() == connection;
			}
			return connectionRef == null;
		}
	}
}
