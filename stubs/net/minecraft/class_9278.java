// Stand-in for the game's charged projectiles component (class_9278): the stacks a crossbow is loaded with.
package net.minecraft;

import java.util.List;

public final class class_9278 {
    public static final class_9278 field_49298 = new class_9278(List.of()); // none loaded
    private final List<class_1799> projectiles;

    public class_9278(List<class_1799> projectiles) {
        this.projectiles = List.copyOf(projectiles);
    }

    public boolean method_57438(class_1792 item) {
        for (class_1799 s : projectiles) if (s.method_7909() == item) return true;
        return false;
    }

    public boolean isEmpty() {
        return projectiles.isEmpty();
    }
}
