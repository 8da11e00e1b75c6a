// Stand-in for Sodium's section visibility data: bit (from * 6 + to) is set when face `from`
// sees face `to` through the section (faces: down, up, north, south, west, east).
package net.caffeinemc.mods.sodium.client.render.chunk.occlusion;

public final class VisibilityEncoding {
    private VisibilityEncoding() {
    }

    /** Faces reachable from any face. */
    public static int getConnections(long data) {
        return getConnections(data, 63);
    }

    /** Faces reachable from the incoming faces. */
    public static int getConnections(long data, int incoming) {
        int out = 0;
        for (int from = 0; from < 6; from++) {
            if ((incoming & (1 << from)) != 0) out |= (int) (data >>> (from * 6)) & 63;
        }
        return out;
    }
}
