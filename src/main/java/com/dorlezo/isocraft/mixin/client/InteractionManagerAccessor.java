/*
 * Generated getters for class_636's field_3717 flag and field_3714 position.
 */
package com.dorlezo.isocraft.mixin.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;
import net.minecraft.class_636;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Read access to {@link class_636}'s block-breaking state. */
@Environment(EnvType.CLIENT)
@Mixin(class_636.class)
public interface InteractionManagerAccessor {

    @Accessor("field_3717")
    boolean isocraft$isBreaking();

    @Accessor("field_3714")
    class_2338 isocraft$breakingPos();
}
