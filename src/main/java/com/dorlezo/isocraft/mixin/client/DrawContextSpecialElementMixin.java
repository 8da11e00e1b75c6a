/*
 * Three special-element draw methods have their arguments rewritten at HEAD, before their bodies
 * read them. The four int corner arguments map through the matrix the draw context returns: x
 * values use m00 and m20, and y values use m11 and m21. The entity and book methods also multiply
 * their first float argument by m00. The m01 and m10 terms are never read, so only axis-aligned
 * scale and translation carry over.
 */
package com.dorlezo.isocraft.mixin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_332;

import org.joml.Matrix3x2f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

// Maps the rectangles (and scales) of special GUI elements through the current matrix's scale
// and translation, so they follow the transformed GUI.
@Environment(EnvType.CLIENT)
@Mixin(class_332.class)
public class DrawContextSpecialElementMixin {

    /**
     * Reads the matrix fresh on every call, so each corner uses whatever matrix is current when
     * the element method is invoked.
     */
    @Unique
    private Matrix3x2f isocraft$m() {
        // The cast through Object lets the mixin reach the target type, since at run time this
        // instance is the draw context.
        return ((class_332) (Object) this).method_51448();
    }

    @Unique
    private int isocraft$tx(int x) {
        Matrix3x2f m = isocraft$m();
        // Math.round rounds halves upward; with m00 = 2, m20 = 10.5 and x = 3, the sum 16.5
        // becomes 17.
        return Math.round(m.m00 * x + m.m20);
    }

    @Unique
    private int isocraft$ty(int y) {
        Matrix3x2f m = isocraft$m();
        // Uses the y scale and translation; with m11 = 0.5, m21 = 0 and y = 7, the result 3.5
        // rounds to 4.
        return Math.round(m.m11 * y + m.m21);
    }

    // Entity element: transform the destination rectangle and carry the matrix scale into the
    // element scale.
    @ModifyVariable(method = "method_70856",
            at = @At("HEAD"), argsOnly = true, ordinal = 0) private int isocraft$entityX1(int value) { return isocraft$tx(value); }

    /**
     * With argsOnly, the ordinal counts only int parameters: 0 and 1 form the first corner, 2 and
     * 3 the second.
     */
    @ModifyVariable(method = "method_70856",
            at = @At("HEAD"), argsOnly = true, ordinal = 1) private int isocraft$entityY1(int value) { return isocraft$ty(value); }

    /**
     * Both corners map the same way, so the rectangle's width scales by m00 and its height by m11.
     */
    @ModifyVariable(method = "method_70856",
            at = @At("HEAD"), argsOnly = true, ordinal = 2) private int isocraft$entityX2(int value) { return isocraft$tx(value); }

    @ModifyVariable(method = "method_70856",
            at = @At("HEAD"), argsOnly = true, ordinal = 3) private int isocraft$entityY2(int value) { return isocraft$ty(value); }

    /**
     * Float ordinal 0 is counted separately from the int ordinals and selects the first float
     * parameter.
     */
    @ModifyVariable(method = "method_70856",
            at = @At("HEAD"), argsOnly = true, ordinal = 0) private float isocraft$entityScale(float value) {
        // Only the x scale enters, so with m00 = 2 a scale of 16 becomes 32, whatever m11 is.
        return value * isocraft$m().m00;
    }

    // Book model element: rectangle and scale.
    @ModifyVariable(method = "method_70852",
            at = @At("HEAD"), argsOnly = true, ordinal = 0) private int isocraft$bookX1(int value) { return isocraft$tx(value); }

    @ModifyVariable(method = "method_70852",
            at = @At("HEAD"), argsOnly = true, ordinal = 1) private int isocraft$bookY1(int value) { return isocraft$ty(value); }

    @ModifyVariable(method = "method_70852",
            at = @At("HEAD"), argsOnly = true, ordinal = 2) private int isocraft$bookX2(int value) { return isocraft$tx(value); }

    @ModifyVariable(method = "method_70852",
            at = @At("HEAD"), argsOnly = true, ordinal = 3) private int isocraft$bookY2(int value) { return isocraft$ty(value); }

    @ModifyVariable(method = "method_70852",
            at = @At("HEAD"), argsOnly = true, ordinal = 0) private float isocraft$bookScale(float value) {
        // Same m00-only factor as the entity scale.
        return value * isocraft$m().m00;
    }

    // Banner element: rectangle only.
    @ModifyVariable(method = "method_70855",
            at = @At("HEAD"), argsOnly = true, ordinal = 0) private int isocraft$bannerX1(int value) { return isocraft$tx(value); }

    /**
     * The banner method has only its corners mapped; none of its float arguments is touched.
     */
    @ModifyVariable(method = "method_70855",
            at = @At("HEAD"), argsOnly = true, ordinal = 1) private int isocraft$bannerY1(int value) { return isocraft$ty(value); }

    @ModifyVariable(method = "method_70855",
            at = @At("HEAD"), argsOnly = true, ordinal = 2) private int isocraft$bannerX2(int value) { return isocraft$tx(value); }

    @ModifyVariable(method = "method_70855",
            at = @At("HEAD"), argsOnly = true, ordinal = 3) private int isocraft$bannerY2(int value) { return isocraft$ty(value); }
}
