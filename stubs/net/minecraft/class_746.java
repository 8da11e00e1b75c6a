// Stand-in for the game's client player (class_746): its input, and a movement tick that reads the input and walks.
package net.minecraft;

public class class_746 extends class_1657 {
    public class_744 field_3913;

    public class_746(class_1937 world, class_744 input) {
        super(world);
        this.field_3913 = input;
    }

    /** Movement tick: input tick first (the iso mixin rewrites it right after), then walking from the movement vector. */
    @Override
    public void method_6007() {
        this.field_3913.method_3129();
        class_10185 in = field_3913.field_54155;
        if (vehicle != null) {
            if (in.comp_3164()) stopRiding(); // sneak dismounts; the vehicle reads the rest
            return;
        }
        class_241 mv = field_3913.field_55868;
        float scale = in.comp_3164() ? 0.3f : in.comp_3165() && mv.y > 0 ? 1.3f : 1f;
        travel(mv.x, mv.y, in.comp_3163(), scale);
    }

    @Override
    protected boolean sneaking() {
        return field_3913.field_54155.comp_3164();
    }

    /** Closes the open container: back to the player's own handler and no screen. */
    public void method_7346() {
        field_7512 = field_7498;
        class_310.method_1551().method_1507(null);
    }
}
