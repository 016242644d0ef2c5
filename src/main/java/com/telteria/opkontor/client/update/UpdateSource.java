/*
 * A provider of release candidates. id() is matched against the lower-cased opkontor.update.source
 * property, and the manager filters and ranks fetched lists.
 */
package com.telteria.opkontor.client.update;

import java.io.IOException;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public interface UpdateSource {
    String id();

    String displayName();

    List<UpdateCandidate> fetchCandidates(UpdateContext context) throws IOException, InterruptedException;
}
