// Stand-in for Sodium's result of a section build task.
package net.caffeinemc.mods.sodium.client.render.chunk.compile;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSection;

public class BuilderTaskOutput {
    public final RenderSection render;
    /** Frame the task was submitted in. */
    public final int submitTime;

    public BuilderTaskOutput(RenderSection render, int submitTime) {
        this.render = render;
        this.submitTime = submitTime;
    }

    /** Frees what the output holds; the base output holds nothing. */
    public void destroy() {
    }
}
