// Stand-in for the client chunk manager (class_631): which chunk columns of the client world are loaded.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class class_631 {
    private Map<Long, class_2818> chunks = new HashMap<>();

    private static long key(int x, int z) {
        return (long) x << 32 | z & 0xFFFFFFFFL;
    }

    /** Stand-in only: loads a column the first time a block is put into it. */
    void ensureLoaded(int chunkX, int chunkZ) {
        if (!chunks.containsKey(key(chunkX, chunkZ))) {
            method_16020(chunkX, chunkZ, new class_2540(), new HashMap<>(), v -> { });
        }
    }

    /** Stand-in only: whether the column is loaded. */
    boolean isLoaded(int chunkX, int chunkZ) {
        return chunks.containsKey(key(chunkX, chunkZ));
    }

    /** Loads a chunk from packet data (nothing is read from it here). */
    public class_2818 method_16020(int x, int z, class_2540 buf, Map<class_2902.class_2903, long[]> heightmaps,
                                   Consumer<class_6603.class_6605> consumer) {
        // This stub takes every column; the game's manager skips a column outside its loaded
        // radius and returns null.
        class_2818 chunk = new class_2818(new class_1923(x, z));
        chunks.put(key(x, z), chunk);
        return chunk;
    }

    /** Stand-in only: the loaded columns' keys (x << 32 | z). */
    public java.util.Set<Long> loaded() {
        return chunks.keySet();
    }

    /** Unloads a chunk. */
    public void method_2859(class_1923 pos) {
        chunks.remove(key(pos.field_9181, pos.field_9180));
    }

    /** Takes a new load distance: the map is rebuilt (it is unbounded here, so every chunk stays). */
    public void method_20180(int loadDistance) {
        chunks = new HashMap<>(chunks);
    }

}
