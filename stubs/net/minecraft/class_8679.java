// Stand-in for the game's section visibility search (class_8679): the sections around the seed section that the frame may draw.
package net.minecraft;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

public class class_8679 {
    /** Search reach in sections: horizontally, and up and down. */
    private static final int RADIUS_XZ = 2, RADIUS_Y = 1;

    private long searchedFrom = Long.MIN_VALUE;
    private LongSet visible = new LongOpenHashSet();

    /** Frame update: searches again when the camera entered another section since the last search. */
    public LongSet method_52834(class_4184 camera) {
        class_243 pos = camera.method_71156();
        long section = class_4076.method_18685(class_4076.method_18675((int) Math.floor(pos.field_1352)),
                class_4076.method_18675((int) Math.floor(pos.field_1351)),
                class_4076.method_18675((int) Math.floor(pos.field_1350)));
        if (section != searchedFrom) {
            searchedFrom = section;
            visible = method_52821(camera);
        }
        return visible;
    }

    /** The search: every section within reach of the camera's block section. */
    public LongSet method_52821(class_4184 camera) {
        class_2338 seed = camera.method_19328();
        int sx = class_4076.method_18675(seed.method_10263());
        int sy = class_4076.method_18675(seed.method_10264());
        int sz = class_4076.method_18675(seed.method_10260());
        LongSet found = new LongOpenHashSet();
        for (int x = -RADIUS_XZ; x <= RADIUS_XZ; x++)
            for (int y = -RADIUS_Y; y <= RADIUS_Y; y++)
                for (int z = -RADIUS_XZ; z <= RADIUS_XZ; z++)
                    found.add(class_4076.method_18685(sx + x, sy + y, sz + z));
        return found;
    }

    /** Forgets the last search, so the next update searches again. */
    public void reset() {
        searchedFrom = Long.MIN_VALUE;
    }
}
