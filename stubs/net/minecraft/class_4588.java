// Stand-in for the game's vertex consumer (class_4588): the per-vertex calls a renderer makes.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/**
 * Only the abstract per-vertex calls are declared; the game's interface also has default helpers,
 * such as packed light and overlay setters and matrix-transformed vertex and normal overloads,
 * which are absent here.
 */
public interface class_4588 {
    /** Starts a vertex at this position. */
    class_4588 method_22912(float x, float y, float z);

    /** Colour, 0..255 channels. */
    class_4588 method_1336(int red, int green, int blue, int alpha);

    /** Colour, packed ARGB. */
    class_4588 method_39415(int argb);

    /** Texture coordinates. */
    class_4588 method_22913(float u, float v);

    /** Overlay coordinates. */
    class_4588 method_60796(int u, int v);

    /** Light coordinates. */
    class_4588 method_22921(int u, int v);

    class_4588 method_22914(float x, float y, float z);

    class_4588 method_75298(float width);

    /** Stand-in consumer that keeps every vertex written to it. */
    final class Recording implements class_4588 {
        public static final class Vertex {
            public float x, y, z, u, v, normalX, normalY, normalZ, lineWidth;
            public int argb = 0xFFFFFFFF, overlay, light;
        }

        public final List<Vertex> vertices = new ArrayList<>();

        private Vertex last() {
            if (vertices.isEmpty()) throw new IllegalStateException("vertex attribute before a vertex");
            return vertices.getLast();
        }

        @Override
        public class_4588 method_22912(float x, float y, float z) {
            Vertex v = new Vertex();
            v.x = x;
            v.y = y;
            v.z = z;
            vertices.add(v);
            return this;
        }

        @Override
        public class_4588 method_1336(int red, int green, int blue, int alpha) {
            return method_39415((alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | blue & 0xFF);
        }

        @Override
        public class_4588 method_39415(int argb) {
            last().argb = argb;
            return this;
        }

        @Override
        public class_4588 method_22913(float u, float v) {
            last().u = u;
            last().v = v;
            return this;
        }

        @Override
        public class_4588 method_60796(int u, int v) {
            last().overlay = v << 16 | u & 0xFFFF;
            return this;
        }

        @Override
        public class_4588 method_22921(int u, int v) {
            last().light = v << 16 | u & 0xFFFF;
            return this;
        }

        @Override
        public class_4588 method_22914(float x, float y, float z) {
            Vertex v = last();
            v.normalX = x;
            v.normalY = y;
            v.normalZ = z;
            return this;
        }

        @Override
        public class_4588 method_75298(float width) {
            last().lineWidth = width;
            return this;
        }
    }
}
