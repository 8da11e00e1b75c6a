package com.dorlezo.isocraft.mixin.client;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11515;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * The render layer's pipeline field is final once constructed; this allows replacing it.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_11515.class)
public interface BlockRenderLayerAccessor {
    @Mutable
    @Accessor("field_60928")
    void isocraft$setPipeline(RenderPipeline pipeline);
}
