/*
 * Lets client code call class_1747's method_7707 directly with a class_1750 context, getting back
 * a class_2680 that may be null.
 */
package com.dorlezo.isocraft.mixin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1747;
import net.minecraft.class_1750;
import net.minecraft.class_2680;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes BlockItem's placement state calculation.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_1747.class)
public interface BlockItemInvoker {
    /**
     * Mixin generates the body, forwarding the call to method_7707 on the target instance.
     */
    @Invoker("method_7707")
    @Nullable
    class_2680 isocraft$getPlacementState(class_1750 context);
}
