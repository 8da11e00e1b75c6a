/*
 * Common entrypoint that logs one info line during initialization and holds the mod id and a
 * shared logger.
 */
package com.dorlezo.isocraft;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common entrypoint. Client subsystems load on the client entrypoint.
 */
public final class Isocraft implements ModInitializer {

    public static final String MOD_ID = "isocraft";
    /**
     * The logger is named "Isocraft", not after MOD_ID.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger("Isocraft");

    @Override
    public void onInitialize() {
        LOGGER.info("Isocraft common init (MC 1.21.11 / Fabric). Client subsystems load on the client entrypoint.");
    }
}
