/*
 * Sets up an accepted diamond trade at the backend, opens it under "Meine Gebote" and checks that
 * the report info names the seller and the contact address, then closes back to the main screen.
 */
package com.telteria.opkontor.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** J23: the buyer opens the report info on the seller of an accepted trade. */
class ReportTest {
    @Test
    void buyerReadsHowToReportTheSeller() throws Exception {
        TestWorld world = TestWorld.start("Spieler");
        OtherPlayer me = new OtherPlayer(world.base, "Spieler");
        Trades.accepted(new OtherPlayer(world.base, "Verkaeufer"), me,
                OtherPlayer.item("minecraft:diamond", "Diamond", 1), 300);
        Trades.sync(world, me);
        // The scroll moves the details column down far enough to reach the report button.
        world.play("key K", "wait 1", "click Meine Gebote", "click Diamond", "scroll 693 300 -10", "click Verkäufer melden");
        world.expect("[screen] OpkontorReportInfoScreen", 5);
        String screen = world.screen();
        assertTrue(screen.contains("Meldung gegen: Verkaeufer") && screen.contains("Teamspeak IP: opsucht.net"), screen);
        world.play("click Verstanden");
        world.expect("[screen] OpkontorScreen", 5);
    }
}
