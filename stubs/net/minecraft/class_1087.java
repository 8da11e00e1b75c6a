// Stand-in for the game's block model (class_1087): every block state is modelled as one full cube.
package net.minecraft;

import java.util.List;

public class class_1087 {
    private static final class_10889 CUBE = new class_10889(0, 0, 0, 1, 1, 1);

    /** Adds the parts to draw; the stand-in has one variant, so the random source is not drawn from. */
    public void method_68513(class_5819 random, List<class_10889> parts) {
        parts.add(CUBE);
    }
}
