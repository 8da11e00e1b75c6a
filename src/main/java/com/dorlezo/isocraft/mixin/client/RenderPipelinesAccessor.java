/*
 * Static getter for class_10799's field_56853 render pipeline snippet.
 */
package com.dorlezo.isocraft.mixin.client;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Read access to the static terrain {@link RenderPipeline.Snippet} in {@link class_10799}. */
@Environment(EnvType.CLIENT)
@Mixin(class_10799.class)
public interface RenderPipelinesAccessor {

    @Accessor("field_56853")
    static RenderPipeline.Snippet isocraft$terrainSnippet() {
        // Mixin replaces this body with the generated field read, so the throw only runs if the
        // accessor was never applied.
        throw new AssertionError();
    }
}
