// Stand-in for Fabric API's packet sender handle (OPKONTOR test host; not the real API).
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
