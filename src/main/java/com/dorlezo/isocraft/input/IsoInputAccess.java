package com.dorlezo.isocraft.input;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_241;

/**
 * Mixin-to-code bridge on the player input: lets Isocraft overwrite the movement vector the input
 * produces. This accessor only exposes that one field.
 */
@Environment(EnvType.CLIENT)
public interface IsoInputAccess {
	/**
	 * Returns nothing. The movement vector given replaces the one the input produced.
	 */
	void isocraft$setMovementVector(class_241 movementVector);
}
