// Stand-in for the game's vertex consumer provider (class_4597): hands out a consumer per render layer.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public interface class_4597 {
    class_4588 method_73477(class_12249 layer);

    /** Stand-in provider keeping one recording consumer per layer. */
    final class Recording implements class_4597 {
        public final Map<class_12249, class_4588.Recording> layers = new LinkedHashMap<>();

        @Override
        public class_4588 method_73477(class_12249 layer) {
            return layers.computeIfAbsent(layer, l -> new class_4588.Recording());
        }
    }
}
