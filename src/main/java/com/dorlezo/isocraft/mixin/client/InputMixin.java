/*
 * Lets IsoInputAccess callers overwrite class_744's protected movement vector, field_55868,
 * directly.
 */
package com.dorlezo.isocraft.mixin.client;

import com.dorlezo.isocraft.input.IsoInputAccess;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_241;
import net.minecraft.class_744;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/** Exposes a setter for the input's movement vector. */
@Environment(EnvType.CLIENT)
@Mixin(class_744.class)
public abstract class InputMixin implements IsoInputAccess {
    @Shadow protected class_241 field_55868;

    @Override
    public void isocraft$setMovementVector(class_241 movementVector) {
        // Stores the given reference as is; the caller supplies an already built vector.
        this.field_55868 = movementVector;
    }
}
