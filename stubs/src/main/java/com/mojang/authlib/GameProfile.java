// Stand-in for authlib's player profile (OPKONTOR test host; not the real library).
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {
}
