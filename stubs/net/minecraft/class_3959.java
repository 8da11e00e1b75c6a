// Stand-in for the game's raycast context (class_3959): segment, which block shape to hit, fluid handling.
package net.minecraft;

public class class_3959 {
    final class_243 start;
    final class_243 end;
    final class_3960 shapeType;
    final class_242 fluidHandling;
    final class_1297 entity;

    public class_3959(class_243 start, class_243 end, class_3960 shapeType, class_242 fluidHandling, class_1297 entity) {
        this.start = start;
        this.end = end;
        this.shapeType = shapeType;
        this.fluidHandling = fluidHandling;
        this.entity = entity;
    }

    /**
     * The game also has source-only, any and water modes.
     */
    public enum class_242 {
        field_1348 // fluids are not hit
    }

    public enum class_3960 {
        field_17558, // collision shape
        field_17559  // outline shape
    }
}
