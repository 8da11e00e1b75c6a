package com.dorlezo.isocraft.render;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_3532;
import net.minecraft.class_4588;

/**
 * Passes every vertex on to a delegate consumer, replacing its alpha with one settable value.
 * Unlike the ghost renderer's offset consumer, the incoming alpha is discarded, not scaled.
 */
@Environment(EnvType.CLIENT)
public final class AlphaForcingVertexConsumer implements class_4588 {
    private final class_4588 delegate;
    /** 0..255; starts opaque. */
    private int alpha = 255;

    public AlphaForcingVertexConsumer(class_4588 delegate) {
        this.delegate = delegate;
    }

    /** Sets the alpha for the following vertices, clamped to 0..255. */
    public void setAlpha(int alpha) {
        // Clamping keeps alpha within one byte, so the shift in method_39415 never spills past the
        // top byte. 300 becomes 255, and -5 becomes 0.
        this.alpha = class_3532.method_15340(alpha, 0, 255);
    }

    /**
     * Every override returns this rather than the delegate's result. Chained calls therefore stay
     * on this wrapper, and a later colour call still gets the forced alpha.
     */
    @Override
    public class_4588 method_22912(float x, float y, float z) {
        this.delegate.method_22912(x, y, z);
        return this;
    }

    /**
     * The alpha argument is ignored in favour of the field.
     */
    @Override
    public class_4588 method_1336(int red, int green, int blue, int alpha) {
        this.delegate.method_1336(red, green, blue, this.alpha);
        return this;
    }

    /**
     * With alpha 128, argb 0xFF112233 reaches the delegate as 0x80112233.
     */
    @Override
    public class_4588 method_39415(int argb) {
        // RGB passes through; the top byte is replaced.
        this.delegate.method_39415(this.alpha << 24 | (argb & 0xFFFFFF));
        return this;
    }

    @Override
    public class_4588 method_22913(float u, float v) {
        this.delegate.method_22913(u, v);
        return this;
    }

    @Override
    public class_4588 method_60796(int u, int v) {
        this.delegate.method_60796(u, v);
        return this;
    }

    @Override
    public class_4588 method_22921(int u, int v) {
        this.delegate.method_22921(u, v);
        return this;
    }

    @Override
    public class_4588 method_22914(float x, float y, float z) {
        this.delegate.method_22914(x, y, z);
        return this;
    }

    @Override
    public class_4588 method_75298(float width) {
        this.delegate.method_75298(width);
        return this;
    }
}
