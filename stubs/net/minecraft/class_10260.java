// Stand-in for the game's container screen kind whose panel can be shifted off centre (class_10260); here it stays centred.
package net.minecraft;

public abstract class class_10260<T extends class_1703> extends class_465<T> {
    protected class_10260(T handler, class_2561 title) {
        super(handler, title);
    }
}
