// Stand-in for Fabric API's world render context: the matrices and buffered consumers of the world pass.
package net.fabricmc.fabric.api.client.rendering.v1.world;

import net.minecraft.class_4587;
import net.minecraft.class_4597;

/** Matrices are camera-relative (camera at the origin). */
public record WorldRenderContext(class_4587 matrices, class_4597 consumers) {
}
