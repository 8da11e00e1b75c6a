// Stand-in for the game's GUI draw context (class_332): records every draw, placed through the pose matrix.
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.util.ArrayList;
import java.util.List;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class class_332 {
    /** One recorded draw: its kind, text (string, texture id or element), screen rectangle and ARGB colour. */
    public record Draw(String kind, String text, int x1, int y1, int x2, int y2, int color) {
        @Override
        public String toString() {
            return String.format("%s %d,%d..%d,%d #%08X%s", kind, x1, y1, x2, y2, color, text == null ? "" : " \"" + text + "\"");
        }
    }

    private final int width;
    private final int height;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final List<Draw> draws = new ArrayList<>();

    public class_332(int scaledWidth, int scaledHeight) {
        this.width = scaledWidth;
        this.height = scaledHeight;
    }

    /** Stand-in only: what was drawn so far, in order. */
    public List<Draw> draws() {
        return draws;
    }

    public int method_51421() {
        return width;
    }

    public int method_51443() {
        return height;
    }

    public Matrix3x2fStack method_51448() {
        return pose;
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        record("fill", null, x1, y1, x2, y2, color);
    }

    public void method_25303(class_327 renderer, String text, int x, int y, int color) {
        // Recorded without the drop shadow that the game's draw adds to this text.
        record("text", text, x, y, x + renderer.method_1727(text), y + renderer.field_2000, color);
    }

    public void method_27535(class_327 renderer, class_2561 text, int x, int y, int color) {
        method_25303(renderer, text.getString(), x, y, color);
    }

    public void method_27534(class_327 renderer, class_2561 text, int centerX, int y, int color) {
        method_25303(renderer, text.getString(), centerX - renderer.method_27525(text) / 2, y, color);
    }

    /** Texture region (u, v, width x height of a textureWidth x textureHeight image) drawn at x, y, tinted. */
    public void method_25291(RenderPipeline pipeline, class_2960 texture, int x, int y, float u, float v,
            int width, int height, int textureWidth, int textureHeight, int color) {
        // The pipeline is ignored here; the game draws through it.
        record("texture", texture + " uv " + u + "," + v + " of " + textureWidth + "x" + textureHeight, x, y, x + width, y + height, color);
    }

    // Special elements (an entity, the book model, a banner) take their rectangle as is: the pose does not apply.
    public void method_70856(class_1309 entity, int x1, int y1, int x2, int y2, float scale) {
        draws.add(new Draw("entity", entity + " scale " + scale, x1, y1, x2, y2, -1));
    }

    public void method_70852(int x1, int y1, int x2, int y2, float scale) {
        draws.add(new Draw("book", "scale " + scale, x1, y1, x2, y2, -1));
    }

    public void method_70855(int x1, int y1, int x2, int y2) {
        draws.add(new Draw("banner", null, x1, y1, x2, y2, -1));
    }

    private void record(String kind, String text, int x1, int y1, int x2, int y2, int color) {
        Vector2f a = pose.transformPosition(x1, y1, new Vector2f());
        Vector2f b = pose.transformPosition(x2, y2, new Vector2f());
        draws.add(new Draw(kind, text, Math.round(Math.min(a.x, b.x)), Math.round(Math.min(a.y, b.y)),
                Math.round(Math.max(a.x, b.x)), Math.round(Math.max(a.y, b.y)), color));
    }
}
