// Stand-in for Fabric API's KeyBindingHelper: collects the mod's key bindings for the options' key list.
package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.class_304;
import net.minecraft.class_3675;

public final class KeyBindingHelper {
    private static final List<class_304> REGISTERED = new ArrayList<>();

    private KeyBindingHelper() {
    }

    public static class_304 registerKeyBinding(class_304 binding) {
        // Unlike Fabric API, two bindings sharing a translation key pass.
        if (REGISTERED.contains(binding)) throw new IllegalArgumentException("key binding registered twice");
        REGISTERED.add(binding);
        return binding;
    }

    /** The key the binding is currently bound to. */
    public static class_3675.class_306 getBoundKeyOf(class_304 binding) {
        return binding.boundKey();
    }

    /** Stand-in only: every registered binding, in order. */
    public static List<class_304> registered() {
        return Collections.unmodifiableList(REGISTERED);
    }
}
