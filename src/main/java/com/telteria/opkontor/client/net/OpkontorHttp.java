/*
 * Shares one HTTP client per purpose and a single background executor across the mod, so callers
 * reuse them instead of building their own. The api client only sets an 8-second connect timeout,
 * while the download client waits 12 seconds and follows redirects except from HTTPS to HTTP.
 */
package com.telteria.opkontor.client.net;

import java.net.http.HttpClient;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class OpkontorHttp {
	private static final HttpClient API = HttpClient.newBuilder()
			.connectTimeout(Duration.ofSeconds(8))
			.build();
	/**
	 * Both update sources in this code send their API requests through this client, so their calls
	 * also follow redirects.
	 */
	private static final HttpClient DOWNLOAD = HttpClient.newBuilder()
			.connectTimeout(Duration.ofSeconds(12))
			.followRedirects(HttpClient.Redirect.NORMAL)
			.build();
	// Single daemon thread for background work. JVM exits cleanly because the thread is a daemon.
	private static final ExecutorService BACKGROUND = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "OPKONTOR Background");
		t.setDaemon(true);
		return t;
	});

	private OpkontorHttp() {
	}

	public static HttpClient api() {
		return API;
	}

	public static HttpClient download() {
		return DOWNLOAD;
	}

	public static ExecutorService background() {
		return BACKGROUND;
	}
}
