/*
 * Bundles a sync result: status and downtime flags, latest index and hash, viewer id, version
 * notice fields, lists of blocks, trade reveals, rating summaries and pending ratings, plus
 * maintenance info.
 */
package com.telteria.opkontor.client.classes;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class SyncResponse {
    public boolean ok;
    public String message;
    public boolean mojangDowntime;
    public long latestIndex;
    public String latestHash;
    public String viewerPublicId;
    public boolean clientVersionCritical;
    public String clientVersionMessage;
    public String latestVersion;
    public boolean catalogContributor;
    /**
     * Defaults to true, unlike the other flags, so it stays on when nothing sets it.
     */
    public boolean witnessesEnabled = true;
    /**
     * Every list starts empty and maintenance starts as a fresh MaintenanceInfo, so readers can
     * iterate without null checks unless a field is set to null.
     */
    public List<CWBCBlock> blocks = new ArrayList<>();
    public List<TradeReveal> tradeReveals = new ArrayList<>();
    /** Aggregierte Bewertungen. */
    public List<RatingSummary> ratings = new ArrayList<>();
    /**
     * Defaults to empty, the same initial value as SyncRequest.ratingsVersion.
     */
    public String ratingsVersion = "";
    /** Offene Bewertungs-Pflichten des Viewers (Deals nach Abschluss). */
    public List<PendingRating> pendingRatings = new ArrayList<>();
    /** Wartung: zentraler Ein-/Aus-Schalter inkl. Text und optionalem Ende. */
    public MaintenanceInfo maintenance = new MaintenanceInfo();
    public boolean twitchLive;
}
