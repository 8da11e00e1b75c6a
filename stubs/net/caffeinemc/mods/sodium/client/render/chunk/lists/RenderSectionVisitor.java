// Stand-in for Sodium's callback for each section the culler finds visible.
package net.caffeinemc.mods.sodium.client.render.chunk.lists;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSection;

public interface RenderSectionVisitor {
    void visit(RenderSection section);
}
