package com.dorlezo.isocraft.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.fabricmc.loader.standin.MixinAgent;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.MixinEnvironment;

/** Every mixin of isocraft.mixins.json applies to its target with the loader's agent attached. */
class MixinAuditTest {
    @Test
    void everyMixinApplies() {
        // Audit forces every mixin target to be processed, so the failure list covers all mixins,
        // not only classes loaded so far.
        MixinEnvironment.getCurrentEnvironment().audit();
        assertEquals(List.of(), MixinAgent.failures());
    }
}
