/*
 * Checks OpsuchtServerGuard.canUseOpkontor against a table of host strings with the development
 * flag off. It then checks the singleplayer case and enforce, and finally the development
 * override.
 */
package com.telteria.opkontor.client.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_310;
import net.minecraft.class_642;
import org.junit.jupiter.api.Test;

/** Outside the development environment only OPSUCHT hosts and their subdomains pass. */
class OpsuchtServerGuardTest {
    @Test
    void hostMatching() {
        // Turns the development override off for the host checks; the property is set back to true
        // at the end.
        System.setProperty("fabric.development", "false");
        class_310 mc = class_310.method_1551();
        Map<String, Boolean> hosts = new LinkedHashMap<>();
        // Hosts are trimmed and compared without case. A port, a trailing dot or a path is
        // ignored, and subdomains pass.
        hosts.put(" Play.OPSUCHT.net:25565 ", true);
        hosts.put("opsucht.de.", true);
        hosts.put("a.b.durchrasten.de/x", true);
        // A name that merely ends with or starts with an allowed domain fails, as do an IPv6
        // literal and an empty host.
        hosts.put("notopsucht.net", false);
        hosts.put("opsucht.net.example.org", false);
        hosts.put("[::1]:25565", false);
        hosts.put("", false);
        hosts.forEach((host, ok) -> {
            mc.server = new class_642(host);
            assertEquals(ok, OpsuchtServerGuard.canUseOpkontor(mc), host);
        });
        // With no server entry the guard refuses and enforce throws IllegalStateException, yet
        // development mode allows it.
        mc.server = null;
        assertEquals(false, OpsuchtServerGuard.canUseOpkontor(mc), "singleplayer");
        assertThrows(IllegalStateException.class, () -> OpsuchtServerGuard.enforce(mc));
        System.setProperty("fabric.development", "true");
        assertEquals(true, OpsuchtServerGuard.canUseOpkontor(mc), "development");
    }
}
