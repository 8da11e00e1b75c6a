// Stand-in for the game's horse kind (class_1496): a rideable animal driven by its client-player rider's input.
package net.minecraft;

public class class_1496 extends class_1309 {
    public class_1496(class_1937 world) {
        super(world, "horse", 1.4f, 1.6f);
    }

    /** Faces the rider's yaw and walks from the rider's movement vector. */
    @Override
    public void method_6007() {
        // Unlike the game, no saddle is needed.
        if (passenger instanceof class_746 p) {
            yaw = p.method_36454();
            class_241 mv = p.field_3913.field_55868;
            travel(mv.x * 0.5f, mv.y, p.field_3913.field_54155.comp_3163(), 2.25f);
        } else {
            super.method_6007();
        }
    }
}
