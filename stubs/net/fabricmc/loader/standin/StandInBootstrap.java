// Loader stand-in: names the mixin service to Sponge Mixin.
package net.fabricmc.loader.standin;

import org.spongepowered.asm.service.IMixinServiceBootstrap;

public final class StandInBootstrap implements IMixinServiceBootstrap {
    @Override
    public String getName() {
        return "Isocraft stand-in loader";
    }

    @Override
    public String getServiceClassName() {
        return StandInMixinService.class.getName();
    }

    @Override
    public void bootstrap() {
    }
}
