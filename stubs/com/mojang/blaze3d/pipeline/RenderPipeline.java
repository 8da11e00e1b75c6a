// Stand-in for Blaze3D's render pipeline: the shaders, defines, samplers, uniforms and blend it was built with.
package com.mojang.blaze3d.pipeline;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_10789;
import net.minecraft.class_2960;

public final class RenderPipeline {
    public final class_2960 location;
    public final class_2960 vertexShader;
    public final class_2960 fragmentShader;
    /** Define name to value ("" for a flag define). */
    public final Map<String, String> defines;
    public final List<String> samplers;
    public final Map<String, class_10789> uniforms;
    /** Null when the pipeline does not blend. */
    public final BlendFunction blend;

    private RenderPipeline(Builder b) {
        location = b.location;
        vertexShader = b.vertexShader;
        fragmentShader = b.fragmentShader;
        defines = Map.copyOf(b.defines);
        samplers = List.copyOf(b.samplers);
        uniforms = Map.copyOf(b.uniforms);
        blend = b.blend;
    }

    /** A builder starting from the given snippets, later ones adding to and overriding earlier ones. */
    public static Builder builder(Snippet... snippets) {
        Builder b = new Builder();
        for (Snippet s : snippets) b.add(s.parts);
        return b;
    }

    @Override
    public String toString() {
        return "RenderPipeline[" + location + "]";
    }

    /** A reusable part of a pipeline. */
    public static final class Snippet {
        private final Builder parts;

        private Snippet(Builder parts) {
            this.parts = parts;
        }
    }

    public static final class Builder {
        private class_2960 location;
        private class_2960 vertexShader;
        private class_2960 fragmentShader;
        private final Map<String, String> defines = new LinkedHashMap<>();
        private final List<String> samplers = new ArrayList<>();
        private final Map<String, class_10789> uniforms = new LinkedHashMap<>();
        private BlendFunction blend;

        private Builder() {
        }

        private void add(Builder o) {
            if (o.location != null) location = o.location;
            if (o.vertexShader != null) vertexShader = o.vertexShader;
            if (o.fragmentShader != null) fragmentShader = o.fragmentShader;
            if (o.blend != null) blend = o.blend;
            defines.putAll(o.defines);
            for (String s : o.samplers) if (!samplers.contains(s)) samplers.add(s);
            uniforms.putAll(o.uniforms);
        }

        public Builder withLocation(class_2960 location) {
            this.location = location;
            return this;
        }

        public Builder withVertexShader(class_2960 shader) {
            this.vertexShader = shader;
            return this;
        }

        public Builder withFragmentShader(class_2960 shader) {
            this.fragmentShader = shader;
            return this;
        }

        public Builder withShaderDefine(String name) {
            defines.put(name, "");
            return this;
        }

        public Builder withShaderDefine(String name, float value) {
            defines.put(name, Float.toString(value));
            return this;
        }

        public Builder withSampler(String name) {
            if (!samplers.contains(name)) samplers.add(name);
            return this;
        }

        public Builder withUniform(String name, class_10789 type) {
            uniforms.put(name, type);
            return this;
        }

        public Builder withBlend(BlendFunction blend) {
            this.blend = blend;
            return this;
        }

        public Snippet buildSnippet() {
            Builder copy = new Builder();
            copy.add(this);
            return new Snippet(copy);
        }

        public RenderPipeline build() {
            if (location == null) throw new IllegalStateException("pipeline has no location");
            if (vertexShader == null || fragmentShader == null)
                throw new IllegalStateException("pipeline " + location + " lacks a shader");
            return new RenderPipeline(this);
        }
    }
}
