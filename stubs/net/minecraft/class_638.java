// Stand-in for the client world (class_638): the world the client shows; every block change goes through
// method_41928, and its chunk manager loads a column when the column gets its first block. An unloaded column reads as air.
package net.minecraft;

public class class_638 extends class_1937 {
    public final class_631 chunkManager = new class_631();

    @Override
    public class_2680 method_8320(class_2338 pos) {
        return chunkManager.isLoaded(pos.method_10263() >> 4, pos.method_10260() >> 4) ? super.method_8320(pos)
                : class_2246.field_10124.method_9564();
    }

    @Override
    public int method_8624(class_2902.class_2903 type, int x, int z) {
        return chunkManager.isLoaded(x >> 4, z >> 4) ? super.method_8624(type, x, z) : method_31607();
    }

    @Override
    public void setBlock(class_2338 pos, class_2680 state) {
        method_41928(pos, state, 3);
    }

    /** Stores a block state change and has the world renderer rebuild the sections around it. */
    public void method_41928(class_2338 pos, class_2680 state, int flags) {
        // Here a block put into an unloaded column loads it; the game's client world drops such
        // changes.
        chunkManager.ensureLoaded(pos.method_10263() >> 4, pos.method_10260() >> 4);
        super.setBlock(pos, state);
        class_310 client = class_310.method_1551();
        if (client != null && client.field_1687 == this) client.field_1769.scheduleBlockRebuild(pos);
    }

    /** Stand-in only: sets the world's tick count, and with it the time of day. */
    public void setTime(long time) {
        this.time = time;
    }

    /** Stand-in only: one world tick: the time advances, every entity ticks, and removed ones leave. */
    public void tick() {
        time++;
        for (class_1297 e : new java.util.ArrayList<>(entities())) e.tick();
        entities().removeIf(class_1297::isRemoved);
    }
}
