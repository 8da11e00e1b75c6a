// Stand-in for Blaze3D's texture sampler: how a bound texture is filtered.
package com.mojang.blaze3d.textures;

public record GpuSampler(FilterMode filter) {
}
