package com.dorlezo.isocraft.occlusion;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_2338;
import net.minecraft.class_310;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;

/** Walls between the iso camera and a player inside a house are cut away; nothing is cut in the open. */
class CutawayJobTest {
    @Test
    void wallsFacingTheCameraAreHiddenIndoorsAndNothingOutdoors() {
        Main game = new Main(class_310.start(Path.of("")), System.out);
        // A 7 x 7 stone interior, floor at y -1, roof at y 3 (3 above the floor the player stands on).
        game.play(List.of("fill -12 -1 -12 12 -1 12 stone", "fill -4 0 -4 4 3 4 stone", "fill -3 0 -3 3 2 3 air",
                "player 0.5 0 0.5 0", "tick 2", "key F8", "tick 60"));
        RevealSnapshot indoors = IsoOcclusion.producer().snapshot();
        assertTrue(indoors.enclosed());
        LongSet hidden = indoors.hidden();
        // The default camera looks from +x, -z and above: the +x and -z walls and the roof face it.
        assertTrue(hidden.contains(new class_2338(4, 1, 0).method_10063()));
        assertTrue(hidden.contains(new class_2338(0, 1, -4).method_10063()));
        assertTrue(hidden.contains(new class_2338(0, 3, 0).method_10063()));
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                assertFalse(hidden.contains(new class_2338(x, -1, z).method_10063()));
            }
        }

        game.play(List.of("fill -4 0 -4 4 3 4 air", "tick 2"));
        assertTrue(IsoOcclusion.producer().snapshot().hidden().isEmpty());
    }
}
