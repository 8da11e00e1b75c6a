// Stand-in for Sodium's list of visible sections with their render flags (1 = has a mesh).
package net.caffeinemc.mods.sodium.client.render.chunk.lists;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import java.util.ArrayList;
import java.util.List;
import net.caffeinemc.mods.sodium.client.render.chunk.RenderSection;

public class SectionCollector implements RenderSectionVisitor {
    public final List<RenderSection> sections = new ArrayList<>();
    public final IntArrayList flags = new IntArrayList();

    @Override
    public void visit(RenderSection section) {
        this.visitWithFlags(section, section.isBuilt() ? 1 : 0);
    }

    public void visitWithFlags(RenderSection section, int flags) {
        this.sections.add(section);
        this.flags.add(flags);
    }
}
