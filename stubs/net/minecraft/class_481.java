// Stand-in for the game's creative inventory screen (class_481), over the player's own handler.
package net.minecraft;

public class class_481 extends class_465<class_1703> {
    public class_481(class_1657 player) {
        super(player.field_7498, class_2561.method_43471("container.inventory"));
    }
}
