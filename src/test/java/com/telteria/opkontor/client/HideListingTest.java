/*
 * Drives one client through hiding another player's diamond listing and unhiding it. It checks
 * both the messages on screen and the JSON file in the player's config folder that keeps the
 * hidden listings. A second player creates the listing through the backend, and
 * Market.openForeignDiamond opens it before the first click.
 */
package com.telteria.opkontor.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** J19: the player hides a foreign listing, shows hidden entries in the settings and unhides it. */
class HideListingTest {
    @Test
    void listingIsHiddenAndShownAgain() throws Exception {
        TestWorld world = TestWorld.start("Kaeufer");
        OtherPlayer seller = new OtherPlayer(world.base, "Verkaeufer");
        String listing = Market.openForeignDiamond(world, seller, null);
        Path file = world.dir.resolve("Kaeufer/config/opkontor-hidden-listings.json");
        // The search still holds "dia" from openForeignDiamond, so once its only hit is hidden the
        // list falls back to "Keine passenden Einträge.".
        world.play("click Ausblenden");
        world.expectScreen("Position ausgeblendet.", 5);
        world.expectScreen("Keine passenden Einträge.", 5);
        // A plain substring check: the block id only has to appear somewhere in the file's text.
        assertTrue(Files.readString(file).contains(listing));

        world.play("click 806 32");
        world.expect("[screen] OpkontorSettingsScreen", 5);
        // Turning on the display of hidden entries before going back is what lets the hidden
        // diamond show up again as #1, so it can be clicked and unhidden.
        world.play("click Ausgeblendete Einträge anzeigen", "click Zurück");
        world.expect("[screen] OpkontorScreen", 5);
        world.play("click Item suchen...", "type dia", "click #1", "click Einblenden");
        world.expectScreen("Position wieder eingeblendet.", 5);
        assertFalse(Files.readString(file).contains(listing));
    }
}
