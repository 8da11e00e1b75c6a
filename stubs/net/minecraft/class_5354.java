// Stand-in for the game's angerable mob kind (class_5354): whether it is angry now.
package net.minecraft;

public interface class_5354 {
    boolean method_29511();
}
