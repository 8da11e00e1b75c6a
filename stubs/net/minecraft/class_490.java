// Stand-in for the game's survival inventory screen (class_490), over the player's own handler.
package net.minecraft;

public class class_490 extends class_10260<class_1703> {
    public class_490(class_1657 player) {
        super(player.field_7498, class_2561.method_43471("container.inventory"));
    }
}
