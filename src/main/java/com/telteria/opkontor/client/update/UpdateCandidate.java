/*
 * One release from an update source: version, label, prerelease flag, download URL and optional
 * "algorithm:hex" digest.
 */
package com.telteria.opkontor.client.update;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public record UpdateCandidate(
        String version,
        String displayName,
        boolean prerelease,
        String downloadUrl,
        String digest
) {
}
