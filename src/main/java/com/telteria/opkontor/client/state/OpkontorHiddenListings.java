package com.telteria.opkontor.client.state;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Persists user-hidden listing block ids to
 * {@code config/opkontor-hidden-listings.json} (client-side only) so hidden entries
 * stay hidden across sessions.
 *
 * Stored in insertion order (capped); the oldest entries are dropped first.
 */
@Environment(EnvType.CLIENT)
public final class OpkontorHiddenListings {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final int MAX_ENTRIES = 2_000;
	/**
	 * Insertion order makes the first element the oldest, which eviction relies on. Compound steps
	 * lock on this set itself.
	 */
	private static final Set<String> HIDDEN = Collections.synchronizedSet(new LinkedHashSet<>());

	/**
	 * Volatile so the unlocked first check in ensureLoaded sees a load finished by another thread.
	 */
	private static volatile boolean loaded = false;
	/** Session-only: whether hidden entries are revealed; not persisted. */
	private static volatile boolean showHidden = false;

	private OpkontorHiddenListings() {
	}

	public static boolean showHidden() {
		return showHidden;
	}

	public static void setShowHidden(boolean value) {
		showHidden = value;
	}

	public static boolean isHidden(String blockId) {
		if (blockId == null || blockId.isBlank()) {
			return false;
		}

		ensureLoaded();
		return HIDDEN.contains(blockId);
	}

	/** Hides the given listing. Returns true when the set actually changed. */
	public static boolean hide(String blockId) {
		if (blockId == null || blockId.isBlank()) {
			return false;
		}

		ensureLoaded();
		synchronized (HIDDEN) {
			if (!HIDDEN.add(blockId)) {
				return false;
			}

			// Adding an id that is already present returns false above and keeps its old position.
			// Past 2,000 entries, the oldest are removed one by one.
			while (HIDDEN.size() > MAX_ENTRIES) {
				HIDDEN.remove(HIDDEN.iterator().next());
			}
		}

		// Runs after the lock is released. save locks again, so the file is written from a
		// consistent snapshot.
		save();
		return true;
	}

	/** Reveals the given listing again. Returns true when the set actually changed. */
	public static boolean show(String blockId) {
		if (blockId == null || blockId.isBlank()) {
			return false;
		}

		ensureLoaded();
		if (!HIDDEN.remove(blockId)) {
			return false;
		}

		save();
		return true;
	}

	/**
	 * Double-checked: the unlocked check keeps later calls cheap, and the locked check lets only
	 * one thread read the file.
	 */
	private static void ensureLoaded() {
		if (loaded) {
			return;
		}

		synchronized (HIDDEN) {
			if (loaded) {
				return;
			}

			Path path = path();
			if (Files.exists(path)) {
				try (Reader reader = Files.newBufferedReader(path)) {
					Set<String> stored = GSON.fromJson(reader, new TypeToken<LinkedHashSet<String>>() {
					}.getType());
					if (stored != null) {
						// Null and blank ids are dropped because the public methods never accept
						// them.
						stored.removeIf(entry -> entry == null || entry.isBlank());
						HIDDEN.addAll(stored);
					}
				} catch (Exception exception) {
					// Unreadable or corrupt hidden list is ignored.
				}
			}

			// Set even when the file is missing or unreadable, so a failed load is not retried in
			// this session.
			loaded = true;
		}
	}

	private static void save() {
		Path path = path();
		try {
			Files.createDirectories(path.getParent());
			synchronized (HIDDEN) {
				try (Writer writer = Files.newBufferedWriter(path)) {
					GSON.toJson(HIDDEN, writer);
				}
			}
		} catch (Exception exception) {
			// Intentionally ignored - worst case the hidden set resets on restart.
		}
	}

	private static Path path() {
		return FabricLoader.getInstance().getConfigDir().resolve("opkontor-hidden-listings.json");
	}
}
