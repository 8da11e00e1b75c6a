// Stand-in for the game's sound system (class_1140): keeps playing sounds with their volumes and the listener position; plays nothing.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_1140 {
    private final Map<class_1113, Float> playing = new LinkedHashMap<>();
    private class_243 listener = new class_243(0, 0, 0);

    /** Moves the listener to the camera. */
    public void method_4840(class_4184 camera) {
        listener = camera.method_71156();
    }

    public class_243 listener() {
        return listener;
    }

    /** Starts a sound at its category-adjusted volume; a silent one does not start. */
    public class_11518 method_4854(class_1113 sound) {
        float volume = method_43222(sound.method_4781(), sound.method_4774());
        if (volume <= 0f) return class_11518.field_60952;
        playing.put(sound, volume);
        return class_11518.field_60951;
    }

    /** The current volume of a playing sound. */
    public float method_4853(class_1113 sound) {
        return method_43222(sound.method_4781(), sound.method_4774());
    }

    /** Category volumes are all full here, so this clamps to 0..1. */
    protected float method_43222(float volume, class_3419 category) {
        return Math.max(0f, Math.min(1f, volume));
    }

    /** Once a tick: each playing sound takes its current volume. */
    public void tick() {
        // Sounds never leave the map, unlike the game, where finished sounds are dropped.
        playing.replaceAll((sound, v) -> method_4853(sound));
    }

    public Map<class_1113, Float> playing() {
        return playing;
    }

    public enum class_11518 {
        field_60951, // started
        field_60952  // not started
    }
}
