/*
 * A public id, a rating held as an int count of half stars, and a count tier that defaults to
 * empty.
 */
package com.telteria.opkontor.client.classes;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Aggregierte Bewertung einer Person. */
@Environment(EnvType.CLIENT)
public class RatingSummary {
    public String publicId;
    public int halfStars;
    public String countTier = "";
}
