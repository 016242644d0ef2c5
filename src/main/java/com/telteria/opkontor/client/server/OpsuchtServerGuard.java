/*
 * Decides whether the mod may run by matching the connected server's address against a fixed
 * domain list. canUseOpkontor returns the answer, enforce throws with the block message when it is
 * false, and notifyBlocked shows that message to the player. In a Fabric development environment
 * the check is skipped and always passes.
 */
package com.telteria.opkontor.client.server;

import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_642;

@Environment(EnvType.CLIENT)
public final class OpsuchtServerGuard {
	private static final List<String> REQUIRED_DOMAINS = List.of("opsucht.net", "opsucht.de", "durchrasten.de");
	private static final String BLOCK_MESSAGE = "OPKONTOR funktioniert nur auf OPSUCHT!";

	private OpsuchtServerGuard() {
	}

	public static boolean canUseOpkontor(class_310 client) {
		if (FabricLoader.getInstance().isDevelopmentEnvironment()) {
			return true;
		}

		return isOpsuchtServer(currentServerAddress(client));
	}

	public static void notifyBlocked(class_310 client) {
		if (client != null && client.field_1724 != null) {
			client.field_1724.method_7353(class_2561.method_43470(BLOCK_MESSAGE), false);
		}
	}

	public static void enforce(class_310 client) {
		if (!canUseOpkontor(client)) {
			throw new IllegalStateException(BLOCK_MESSAGE);
		}
	}

	public static String currentServerAddress(class_310 client) {
		if (client == null) {
			// An empty address matches no domain, so a null client or a missing server entry
			// counts as blocked.
			return "";
		}

		class_642 server = client.method_1558();
		return server != null && server.field_3761 != null ? server.field_3761 : "";
	}

	private static boolean isOpsuchtServer(String rawAddress) {
		String host = normalizeHost(rawAddress);
		for (String domain : REQUIRED_DOMAINS) {
			// The leading dot makes subdomains pass: "play.opsucht.net" matches, but
			// "notopsucht.net" does not.
			if (host.equals(domain) || host.endsWith("." + domain)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Reduces a typed address to a bare lowercase host. "Play.OPSUCHT.net:25565" becomes
	 * "play.opsucht.net", and "opsucht.net." loses its trailing dot.
	 */
	private static String normalizeHost(String rawAddress) {
		if (rawAddress == null) {
			return "";
		}

		String value = rawAddress.trim().toLowerCase(Locale.ROOT);
		int slash = value.indexOf('/');
		if (slash >= 0) {
			value = value.substring(0, slash);
		}

		// Bracketed IPv6 literals are handled before the colon split, so "[::1]:25565" yields
		// "::1" and is not cut at its first inner colon.
		if (value.startsWith("[")) {
			int end = value.indexOf(']');
			return end > 0 ? value.substring(1, end) : value;
		}

		int colon = value.indexOf(':');
		if (colon >= 0) {
			value = value.substring(0, colon);
		}

		return value.endsWith(".") ? value.substring(0, value.length() - 1) : value;
	}
}
