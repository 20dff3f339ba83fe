// Stand-in for Fabric API's PacketSender (the mod does not send through it).
package net.fabricmc.fabric.api.networking.v1;

/**
 * Empty here; Fabric API's PacketSender has methods for sending packets.
 */
public interface PacketSender {}
