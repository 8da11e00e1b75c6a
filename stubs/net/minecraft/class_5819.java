// Stand-in for the game's random source (class_5819): a seeded java.util.Random.
package net.minecraft;

import java.util.Random;

public class class_5819 {
    private final Random random;

    private class_5819(long seed) {
        this.random = new Random(seed);
    }

    /** A new random source with a fresh seed. */
    public static class_5819 method_43047() {
        return new class_5819(System.nanoTime());
    }

    public void method_43052(long seed) {
        random.setSeed(seed);
    }

    /** Uniform in [0, 1). */
    public double method_43058() {
        return random.nextDouble();
    }
}
