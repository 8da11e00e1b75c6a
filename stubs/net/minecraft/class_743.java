// Stand-in for the game's keyboard input (class_743): reads the movement key bindings of the options each tick.
package net.minecraft;

public class class_743 extends class_744 {
    private final class_315 options;

    public class_743(class_315 options) {
        this.options = options;
    }

    @Override
    public void method_3129() {
        class_315 o = options;
        boolean fwd = o.field_1894.method_1434(), back = o.field_1881.method_1434();
        boolean left = o.field_1913.method_1434(), right = o.field_1849.method_1434();
        field_54155 = new class_10185(fwd, back, left, right, o.field_1903.method_1434(),
                o.field_1832.method_1434(), o.field_1867.method_1434());
        float f = fwd == back ? 0f : fwd ? 1f : -1f;
        float l = left == right ? 0f : left ? 1f : -1f;
        field_55868 = new class_241(l, f).method_35581();
    }
}
