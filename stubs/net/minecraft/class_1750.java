// Stand-in for the game's placement context (class_1750): who places what from which hand, and the target cell.
package net.minecraft;

public class class_1750 {
    final class_1657 player;
    final class_1268 hand;
    final class_1799 stack;
    final class_3965 hit;
    final class_1937 world;
    /** The clicked cell when it can be replaced, else the cell in front of the clicked face. */
    final class_2338 pos;

    public class_1750(class_1657 player, class_1268 hand, class_1799 stack, class_3965 hit) {
        this.player = player;
        this.hand = hand;
        this.stack = stack;
        this.hit = hit;
        this.world = player.method_73183();
        class_2338 clicked = hit.method_17777();
        this.pos = world.method_8320(clicked).method_45474() ? clicked : clicked.method_10093(hit.method_17780());
    }
}
