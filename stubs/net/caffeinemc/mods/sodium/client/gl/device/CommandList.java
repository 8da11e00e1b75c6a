// Stand-in for Sodium's GL command list: uploads pass through it; it issues nothing.
package net.caffeinemc.mods.sodium.client.gl.device;

public class CommandList {
}
