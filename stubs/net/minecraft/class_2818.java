// Stand-in for the game's chunk (class_2818): a loaded 16x16 column; its blocks stay in the world's own map.
package net.minecraft;

public class class_2818 {
    private final class_1923 pos;

    public class_2818(class_1923 pos) {
        this.pos = pos;
    }

    @Override
    public String toString() {
        return "chunk " + pos.field_9181 + "," + pos.field_9180;
    }
}
