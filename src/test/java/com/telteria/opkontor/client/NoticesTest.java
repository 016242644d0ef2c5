/*
 * Sends one notice of each NoticeType straight through the sync manager and checks where each one
 * appears. Outside the Kontor a notice shows as a chat line and as a HUD card, with at most four
 * cards. Inside the Kontor it shows only as a card. In a dialog it shows in chat and on the screen
 * again.
 */
package com.telteria.opkontor.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telteria.opkontor.client.sync.OpkontorSyncManager;
import com.telteria.opkontor.client.sync.OpkontorSyncManager.NoticeType;

import org.junit.jupiter.api.Test;

/** J35: notices as HUD cards (at most four) and chat lines; as cards inside the Kontor (no chat) and inside its dialogs. */
class NoticesTest {
    @Test
    void noticesShowWhereThePlayerIs() throws Exception {
        TestWorld world = TestWorld.start("Spieler");
        OpkontorSyncManager sync = OpkontorSyncManager.getInstance();
        // Notices are numbered by enum order. The expected "Meldung 4" makes the test rely on at
        // least five types.
        NoticeType[] types = NoticeType.values();
        for (int i = 0; i < types.length; i++) {
            sync.notifyPlayer(types[i], "Meldung " + i);
        }
        world.play("wait 1");
        world.expect("[chat] [⚠] OPKONTOR › Meldung 4", 5);
        // Remembers the current output size so that only the lines written by the "hud" command
        // are examined.
        int from = world.game.output().size();
        world.play("hud");
        String hud = String.join("\n", world.game.output().subList(from, world.game.output().size()));
        // With limit -1, split keeps trailing empty parts, so parts minus one is the number of
        // occurrences. For example "x OPKONTOR › a OPKONTOR › b" splits into 3 parts, which is 2
        // cards; here it must be exactly 4.
        assertEquals(4, hud.split("OPKONTOR › ", -1).length - 1, hud);
        assertTrue(hud.contains("STREITFALL") && hud.contains("FEHLER") && hud.contains("ACHTUNG"), hud);

        world.play("key K", "wait 1");
        sync.notifyPlayer(NoticeType.SUCCESS, "Im Kontor");
        world.play("wait 1");
        assertTrue(world.screen().contains("OPKONTOR › Im Kontor"));
        // Searches the whole output so far: the success notice must not have produced any chat
        // line while the Kontor was open.
        assertFalse(String.join("\n", world.game.output()).contains("[chat] [✓] OPKONTOR › Im Kontor"));

        world.play("click 805 33");
        // From here on a Kontor dialog is open, where a warning reaches chat and the screen shows
        // an ACHTUNG card.
        sync.notifyPlayer(NoticeType.WARNING, "Im Dialog");
        world.expect("[chat] [!] OPKONTOR › Im Dialog", 5);
        assertTrue(world.screen().contains("ACHTUNG"));
    }
}
