/*
 * Plays a bid on a foreign diamond priced at 100 while a third player already bids 200. A bid of
 * 50 is refused for the price limit and 209,99 for the next step; 210 is confirmed and reaches the
 * seller.
 */
package com.telteria.opkontor.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** J10: a bid on a foreign offer, refused below the price limit and below the next step, then placed. */
class BidTest {
    @Test
    void bidIsCheckedConfirmedAndReachesTheSeller() throws Exception {
        TestWorld world = TestWorld.start("Kaeufer");
        OtherPlayer seller = new OtherPlayer(world.base, "Verkaeufer");
        String listing = Market.openForeignDiamond(world, seller, 100);
        new OtherPlayer(world.base, "Dritter").act("/api/v1/bids", "listingBlockId", listing, "amount", 200, "currency", "$");
        Trades.sync(world, seller);
        world.play("scroll 700 300 -10");
        world.expectScreen("Nächstes Gebot: mindestens 210 $", 5);
        world.play("click 640 362", "type 50", "click Bieten");
        world.expectScreen("Das Gebot ist zu niedrig. Mindestpreis: 100 $", 5);
        world.play("key BACKSPACE", "key BACKSPACE", "type 209,99", "click Bieten");
        world.expectScreen("Es liegt bereits ein Gebot über 200 $ vor.", 5);
        // Six backspaces clear the six characters of 209,99 before 210 is typed.
        for (int i = 0; i < 6; i++) {
            world.play("key BACKSPACE");
        }
        world.play("type 210", "click Bieten");
        world.expect("[screen] OpkontorConfirmBidScreen: OPKONTOR Gebot bestätigen", 5);
        world.play("click Gebot abgeben");
        world.expectScreen("Gebot wurde eingetragen.", 10);
        world.expectScreen("Dein Gebot wurde abgegeben.", 5);
        // Index 1, because the third player's 200 is the first BID_CREATE.
        assertEquals(210, Trades.payloads(seller, "BID_CREATE").get(1).get("amount").getAsInt());
    }
}
