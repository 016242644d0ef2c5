/*
 * Gson target for one GitHub release object. The field names copy the API's snake_case keys so
 * they bind without annotations, and absent keys stay null or false.
 */
package com.telteria.opkontor.client.update;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class GitHubRelease {
	public String tag_name;
	public String name;
	public boolean draft;
	public boolean prerelease;
	public List<GitHubAsset> assets;

	@Environment(EnvType.CLIENT)
	public static final class GitHubAsset {
		public String name;
		public String browser_download_url;
		public String digest;
	}
}
