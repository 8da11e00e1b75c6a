// Stand-in for the game's snow layer block (class_2488): one thin layer, walked through.
package net.minecraft;

public class class_2488 extends class_2248 {
    @Override
    class_265 shape(class_2680 s, boolean outline) {
        return outline ? new class_265(new class_238(0, 0, 0, 1, 0.125, 1)) : class_265.EMPTY;
    }
}
