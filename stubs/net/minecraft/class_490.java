// Stand-in for the game's survival inventory screen (class_490), over the player's own handler, with the player drawn in it.
package net.minecraft;

public class class_490 extends class_10260<class_1703> {
    private final class_1657 player;

    public class_490(class_1657 player) {
        super(player.field_7498, class_2561.method_43471("container.inventory"));
        this.player = player;
    }

    /** The panel, then the player as an entity element in its box at the top left. */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float deltaTicks) {
        super.method_25394(context, mouseX, mouseY, deltaTicks);
        context.method_70856(player, field_2776 + 26, field_2800 + 8, field_2776 + 75, field_2800 + 78, 30f);
    }
}
