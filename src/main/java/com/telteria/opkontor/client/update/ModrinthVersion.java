/*
 * Gson binding for one entry of Modrinth's version list. The field names match the JSON keys, and
 * each file's hashes map algorithm names such as sha512 to their hash strings.
 */
package com.telteria.opkontor.client.update;

import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class ModrinthVersion {
	public String version_number;
	public String name;
	public String version_type;
	public List<ModrinthFile> files;

	@Environment(EnvType.CLIENT)
	public static final class ModrinthFile {
		public Map<String, String> hashes;
		public String url;
		public String filename;
		public boolean primary;
	}
}
