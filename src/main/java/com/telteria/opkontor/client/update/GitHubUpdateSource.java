/*
 * Reads a repository's releases from the GitHub REST API and turns each non-draft release that
 * carries a fitting JAR into an UpdateCandidate. fetchCandidates merges the latest-release
 * response with the first page of the release list and keeps one release per tag.
 * selectInstallableAsset then picks the JAR whose name marks the running Minecraft version. The
 * repository and the API base can be replaced by system properties, which are read again on every
 * request.
 */
package com.telteria.opkontor.client.update;

import com.telteria.opkontor.client.net.OpkontorHttp;
import com.telteria.opkontor.client.update.GitHubRelease.GitHubAsset;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Update source backed by GitHub Releases.
 *
 * Liest die Releases des konfigurierten Repos (per Property ueberschreibbar) und waehlt
 * das zur Minecraft-Version passende JAR (Marker wie mc1.21).
 */
@Environment(EnvType.CLIENT)
public final class GitHubUpdateSource implements UpdateSource {
	private static final String GITHUB_REPO = "example-dev/OPKONTOR";
	private static final String API_BASE_URL = "https://api.github.com";
	private static final Gson GSON = new GsonBuilder().create();
	private static final Pattern MINECRAFT_MARKER = Pattern.compile("mc\\d+\\.\\d+");

	@Override
	public String id() {
		return "github";
	}

	@Override
	public String displayName() {
		return "GitHub";
	}

	@Override
	public List<UpdateCandidate> fetchCandidates(UpdateContext context) throws IOException, InterruptedException {
		// `latest` liefert das als neueste markierte Release, die Liste liefert weitere.
		// Sind beide vorhanden, kann das neueste Release doppelt vorkommen – per tag_name dedupliziert.
		Map<String, GitHubRelease> byTag = new LinkedHashMap<>();
		for (GitHubRelease release : fetchReleases(context)) {
			// Releases without a tag are dropped, because the tag is both the dedupe key and the
			// source of the version string.
			if (release != null && release.tag_name != null && !release.tag_name.isBlank()) {
				// putIfAbsent keeps the first copy seen, which is the one from /releases/latest
				// when that request succeeded.
				byTag.putIfAbsent(release.tag_name, release);
			}
		}

		List<UpdateCandidate> candidates = new ArrayList<>();
		for (GitHubRelease release : byTag.values()) {
			// Only drafts are skipped; prereleases stay in the list and carry their flag into the
			// candidate.
			if (release.draft) {
				continue;
			}

			GitHubAsset asset = selectInstallableAsset(release, context.minecraftVersion());
			if (asset == null) {
				continue;
			}

			candidates.add(new UpdateCandidate(
					releaseVersion(release),
					release.name == null ? "" : release.name,
					release.prerelease,
					asset.browser_download_url,
					asset.digest == null ? "" : asset.digest
			));
		}

		return candidates;
	}

	private List<GitHubRelease> fetchReleases(UpdateContext context) throws IOException, InterruptedException {
		List<GitHubRelease> releases = new ArrayList<>();

		HttpResponse<String> latest = request("/releases/latest", context);
		// A 404 here is not treated as an error, and the list request below still runs. Any other
		// status outside 2xx aborts the whole fetch with an IOException.
		if (latest.statusCode() != 404) {
			ensureSuccess(latest, "GitHub-Release (latest)");
			GitHubRelease release = GSON.fromJson(latest.body(), GitHubRelease.class);
			if (release != null) {
				releases.add(release);
			}
		}

		// Only the first 30 releases are read, so older releases are never considered.
		HttpResponse<String> list = request("/releases?per_page=30", context);
		ensureSuccess(list, "GitHub-Releases");
		GitHubRelease[] page = GSON.fromJson(list.body(), GitHubRelease[].class);
		if (page != null) {
			releases.addAll(Arrays.asList(page));
		}

		return releases;
	}

	private HttpResponse<String> request(String path, UpdateContext context) throws IOException, InterruptedException {
		HttpRequest request = HttpRequest.newBuilder(URI.create(apiBaseUrl() + "/repos/" + repo() + path))
				.timeout(Duration.ofSeconds(15))
				.header("Accept", "application/vnd.github+json")
				.header("X-GitHub-Api-Version", "2022-11-28")
				.header("User-Agent", context.userAgent())
				.GET()
				.build();
		// The per-request 15-second timeout limits the wait for the response, on top of the
		// client's 12-second connect timeout.
		return OpkontorHttp.download().send(request, HttpResponse.BodyHandlers.ofString());
	}

	private void ensureSuccess(HttpResponse<String> response, String label) throws IOException {
		if (response.statusCode() < 200 || response.statusCode() >= 300) {
			throw new IOException(label + " HTTP " + response.statusCode());
		}
	}

	private String releaseVersion(GitHubRelease release) {
		String tag = release.tag_name == null ? "" : release.tag_name.trim();
		// Strips one leading "v" or "V": "v1.4.0" becomes "1.4.0", and "1.4.0" stays as it is. An
		// empty tag fails regionMatches and stays empty.
		if (tag.regionMatches(true, 0, "v", 0, 1)) {
			return tag.substring(1);
		}

		return tag;
	}

	private GitHubAsset selectInstallableAsset(GitHubRelease release, String minecraftVersion) {
		if (release.assets == null) {
			return null;
		}

		List<GitHubAsset> jars = release.assets.stream()
				.filter(this::isJarAsset)
				.toList();
		if (jars.isEmpty()) {
			return null;
		}

		// The marker must not go on with more version digits, so "mc1.21" does not match a name
		// containing "mc1.21.4".
		Pattern marker = Pattern.compile(Pattern.quote("mc" + minecraftVersion) + "(?!\\.?\\d)");
		// For version "1.21", "opkontor-MC1.21.jar" matches because names are lowercased first,
		// while "opkontor-mc1.21.4.jar" does not. The first matching JAR in asset order wins.
		Optional<GitHubAsset> forThisVersion = jars.stream()
				.filter(asset -> marker.matcher(asset.name.toLowerCase(Locale.ROOT)).find())
				.findFirst();
		if (forThisVersion.isPresent()) {
			return forThisVersion.get();
		}

		// This fallback takes the first JAR only if no JAR carries any mcX.Y marker. If a release
		// offers only "mod-mc1.20.jar" while 1.21 is running, the result is null and the release
		// is skipped. An unmarked "mod.jar" is treated as fitting every version.
		boolean anyMarked = jars.stream().anyMatch(asset -> MINECRAFT_MARKER.matcher(asset.name.toLowerCase(Locale.ROOT)).find());
		return anyMarked ? null : jars.get(0);
	}

	private boolean isJarAsset(GitHubAsset asset) {
		if (asset == null || asset.name == null || asset.browser_download_url == null || asset.browser_download_url.isBlank()) {
			return false;
		}

		String name = asset.name.toLowerCase(Locale.ROOT);
		// Sources JARs such as "mod-1.0-sources.jar" are excluded, even though they end in ".jar".
		return name.endsWith(".jar") && !name.endsWith("-sources.jar");
	}

	private String repo() {
		String override = System.getProperty("opkontor.update.github.repo");
		if (override != null && !override.isBlank()) {
			return override.trim();
		}

		return GITHUB_REPO;
	}

	private String apiBaseUrl() {
		String override = System.getProperty("opkontor.update.github.apiBaseUrl");
		String base = override != null && !override.isBlank() ? override.trim() : API_BASE_URL;
		// A trailing slash is trimmed so that appending "/repos/" does not produce a double slash.
		return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
	}
}
