// Stand-in for the game's block render layer lookup (class_4696).
package net.minecraft;

public final class class_4696 {
    private class_4696() {
    }

    public static class_11515 method_23679(class_2680 state) {
        class_2248 b = state.method_26204();
        return b.has(class_2248.TRANSLUCENT) ? class_11515.field_60926
                : b.has(class_2248.CUTOUT) ? class_11515.field_60925 : class_11515.field_60923;
    }
}
