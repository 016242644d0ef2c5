/*
 * Asks Modrinth's project version endpoint for versions filtered to the fabric loader and the
 * running Minecraft version. Each returned version that has a usable JAR becomes an
 * UpdateCandidate. toCandidate drops versions without a version number, selectInstallableFile
 * prefers the primary JAR, and digestOf attaches the strongest available hash as "algorithm:hash".
 * The project id and the API base can be overridden by system properties.
 */
package com.telteria.opkontor.client.update;

import com.telteria.opkontor.client.net.OpkontorHttp;
import com.telteria.opkontor.client.update.ModrinthVersion.ModrinthFile;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Update source backed by Modrinth project versions.
 *
 * Fragt die Modrinth-API (`/v2/project/{id}/version`) mit Loader- und Spielversions-Filter ab und
 * liefert die passenden Versionen als Kandidaten – inklusive Download-URL und, falls vorhanden, Hash.
 */
@Environment(EnvType.CLIENT)
public final class ModrinthUpdateSource implements UpdateSource {
	private static final String PROJECT_ID = "opkontor";
	private static final String API_BASE_URL = "https://api.modrinth.com";
	private static final Gson GSON = new GsonBuilder().create();
	// Strongest first.
	private static final List<String> DIGEST_ALGORITHMS = List.of("sha512", "sha256", "sha1");

	@Override
	public String id() {
		return "modrinth";
	}

	@Override
	public String displayName() {
		return "Modrinth";
	}

	@Override
	public List<UpdateCandidate> fetchCandidates(UpdateContext context) throws IOException, InterruptedException {
		// The filters are JSON arrays sent URL-encoded, so ["fabric"] is sent as
		// %5B%22fabric%22%5D.
		String url = apiBaseUrl() + "/v2/project/" + encode(projectId()) + "/version"
				+ "?loaders=" + encode("[\"fabric\"]")
				+ "&game_versions=" + encode("[\"" + context.minecraftVersion() + "\"]");

		HttpRequest request = HttpRequest.newBuilder(URI.create(url))
				.timeout(Duration.ofSeconds(15))
				.header("Accept", "application/json")
				.header("User-Agent", context.userAgent())
				.GET()
				.build();

		HttpResponse<String> response = OpkontorHttp.download().send(request, HttpResponse.BodyHandlers.ofString());
		// Unlike the GitHub source, any status outside 2xx here, 404 included, aborts with an
		// IOException.
		if (response.statusCode() < 200 || response.statusCode() >= 300) {
			throw new IOException("Modrinth-Versionen HTTP " + response.statusCode());
		}

		ModrinthVersion[] versions = GSON.fromJson(response.body(), ModrinthVersion[].class);
		// Gson returns null for an empty body, and that case yields no candidates instead of
		// failing.
		if (versions == null) {
			return List.of();
		}

		List<UpdateCandidate> candidates = new ArrayList<>();
		for (ModrinthVersion version : versions) {
			UpdateCandidate candidate = toCandidate(version);
			if (candidate != null) {
				candidates.add(candidate);
			}
		}

		return candidates;
	}

	private UpdateCandidate toCandidate(ModrinthVersion version) {
		if (version == null || version.version_number == null || version.version_number.isBlank()) {
			return null;
		}

		ModrinthFile file = selectInstallableFile(version);
		if (file == null) {
			return null;
		}

		return new UpdateCandidate(
				version.version_number.trim(),
				version.name == null ? "" : version.name,
				isPrerelease(version),
				file.url,
				digestOf(file)
		);
	}

	private boolean isPrerelease(ModrinthVersion version) {
		String type = version.version_type == null ? "" : version.version_type.trim().toLowerCase(Locale.ROOT);
		// A missing or empty type counts as a stable release. Any other value, such as "beta" or
		// "alpha", counts as a prerelease.
		return !type.isEmpty() && !"release".equals(type);
	}

	private ModrinthFile selectInstallableFile(ModrinthVersion version) {
		if (version.files == null || version.files.isEmpty()) {
			return null;
		}

		// The primary flag counts only when that file is also an installable JAR. Otherwise the
		// first JAR in list order is used, or null if there is none.
		Optional<ModrinthFile> primary = version.files.stream().filter(file -> file.primary).filter(this::isJarFile).findFirst();
		return primary.orElseGet(() -> version.files.stream()
				.filter(this::isJarFile)
				.findFirst()
				.orElse(null));
	}

	private boolean isJarFile(ModrinthFile file) {
		if (file == null || file.url == null || file.url.isBlank() || file.filename == null) {
			return false;
		}

		String name = file.filename.toLowerCase(Locale.ROOT);
		return name.endsWith(".jar") && !name.endsWith("-sources.jar");
	}

	private String digestOf(ModrinthFile file) {
		if (file.hashes == null) {
			return "";
		}

		// The first algorithm present in preference order wins. With hashes {sha1: abc, sha512:
		// def}, the result is "sha512:def".
		for (String algorithm : DIGEST_ALGORITHMS) {
			String hash = file.hashes.get(algorithm);
			if (hash != null && !hash.isBlank()) {
				return algorithm + ":" + hash.trim();
			}
		}

		return "";
	}

	private String projectId() {
		String override = System.getProperty("opkontor.update.modrinth.projectId");
		// Like the API base, the override is read on each call, so a change to the property takes
		// effect on the next fetch.
		return override != null && !override.isBlank() ? override.trim() : PROJECT_ID;
	}

	private String apiBaseUrl() {
		String override = System.getProperty("opkontor.update.modrinth.apiBaseUrl");
		String base = override != null && !override.isBlank() ? override.trim() : API_BASE_URL;
		return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
	}

	private String encode(String value) {
		// URLEncoder uses form encoding, which turns spaces into "+". A literal "+" is already
		// encoded as %2B, so this replace only changes spaces, giving %20 as a URL expects.
		return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
	}
}
