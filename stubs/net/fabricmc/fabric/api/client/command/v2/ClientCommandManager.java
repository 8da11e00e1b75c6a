// Stand-in for Fabric API's ClientCommandManager: holds the client command dispatcher, builds literal nodes.
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

public final class ClientCommandManager {
    private static final CommandDispatcher<FabricClientCommandSource> DISPATCHER = new CommandDispatcher<>();

    private ClientCommandManager() {
    }

    /** Stand-in only: the one dispatcher the client fires registration with and runs typed commands on. */
    public static CommandDispatcher<FabricClientCommandSource> getActiveDispatcher() {
        // Never null here, unlike Fabric API when not in a game.
        return DISPATCHER;
    }

    public static LiteralArgumentBuilder<FabricClientCommandSource> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }
}
