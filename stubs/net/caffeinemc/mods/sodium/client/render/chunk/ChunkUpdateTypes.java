// Stand-in for Sodium's section update kinds: bit flags, joined by OR.
package net.caffeinemc.mods.sodium.client.render.chunk;

public final class ChunkUpdateTypes {
    public static final int INITIAL_BUILD = 8;

    private ChunkUpdateTypes() {
    }

    public static int join(int a, int b) {
        return a | b;
    }
}
