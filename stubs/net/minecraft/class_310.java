// Stand-in for the game's client (class_310): holds player, world, options, window, renderers, HUD and screen; runs ticks and frames.
package net.minecraft;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.standin.Entrypoints;

public class class_310 implements Executor {
    private static final double FRAME_SECONDS = 0.05; // one frame per tick
    private static class_310 instance;

    public class_746 field_1724; // player
    public class_638 field_1687; // world
    public class_315 field_1690; // options
    public final class_757 field_1773; // game renderer
    public final class_761 field_1769; // world renderer
    public final class_636 field_1761; // interaction manager
    public final class_329 field_1705; // in-game HUD
    public class_437 field_1755; // open screen
    public final class_327 field_1772 = new class_327();
    public class_239 field_1765; // crosshair target
    public class_1297 field_1692; // targeted entity
    public final File field_1697; // run folder
    private final class_1041 window = new class_1041(1280, 720, 2);
    private final class_312 mouse;
    private final class_276 framebuffer = new class_276("Main", 1280, 720, true);
    private final class_776 blockRenderManager = new class_776();
    private final class_1140 soundSystem = new class_1140();
    private final class_9779 tickCounter = new class_9779();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private int itemUseCooldown;
    private class_332 lastFrame;
    private long lastFrameNanos;

    private class_310(Path runDir) {
        instance = this;
        field_1697 = runDir.toFile();
        field_1687 = new class_638();
        mouse = new class_312(this);
        field_1773 = new class_757(this);
        field_1769 = new class_761(this);
        field_1761 = new class_636(this);
        field_1705 = new class_329(this);
    }

    public static class_310 method_1551() {
        return instance;
    }

    /** Stand-in start: builds the client, runs the mods' entrypoints, loads the options, then fires started and command registration. */
    public static class_310 start(Path runDir) {
        runDir = runDir.toAbsolutePath();
        FabricLoader.getInstance().setGameDir(runDir);
        class_310 client = new class_310(runDir);
        Entrypoints.runAll();
        client.field_1690 = new class_315(runDir);
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(client);
        ClientCommandRegistrationCallback.EVENT.invoker().register(ClientCommandManager.getActiveDispatcher(), null);
        return client;
    }

    public class_1041 method_22683() {
        return window;
    }

    public class_312 mouse() {
        return mouse;
    }

    public class_1140 soundSystem() {
        return soundSystem;
    }

    /** The main framebuffer. */
    public class_276 method_1522() {
        return framebuffer;
    }

    /** The block render manager. */
    public class_776 method_1541() {
        return blockRenderManager;
    }

    /** Stand-in only: the last frame's drawing (HUD and screen). */
    public class_332 lastFrame() {
        return lastFrame;
    }

    /** Runs the task on the client thread at the start of the next frame. */
    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Whether the entity is drawn with an outline; nothing glows in the stand-in world. */
    public boolean method_27022(class_1297 entity) {
        return false;
    }

    /** Opens the screen (null closes): it takes the scaled window size and builds its widgets. */
    public void method_1507(class_437 screen) {
        // The old screen is not told it was removed, and null stays null; the game does both,
        // opening the title screen without a world.
        field_1755 = screen;
        mouse.clearMovement(); // cursor movement made over the old screen turns nothing
        if (screen != null) {
            class_304.unpressAll();
            screen.method_25423(this, window.method_4486(), window.method_4502());
        }
    }

    /** Stand-in input: the window was resized; the open screen is laid out again for the new scaled size. */
    public void resize(int width, int height) {
        window.resize(width, height);
        if (field_1755 != null) field_1755.method_25423(this, window.method_4486(), window.method_4502());
    }

    /** Stand-in input: a keyboard key went down or up; with a screen open a press goes to the screen. */
    public void key(class_3675.class_306 key, boolean down) {
        window.setKeyDown(key.method_1444(), down);
        // F1 hides or shows the HUD, as the game's keyboard handler does outside screens.
        if (down && field_1755 == null && key.method_1444() == org.lwjgl.glfw.GLFW.GLFW_KEY_F1) field_1690.field_1842 = !field_1690.field_1842;
        if (field_1755 != null && down) field_1755.method_25404(key.method_1444(), 0, 0);
        else class_304.onKey(key, down);
    }

    /** Stand-in: runs a client command line (without the slash), reporting to the chat. */
    public void runCommand(String line) {
        class_338 chat = field_1705.method_1743();
        FabricClientCommandSource source = new FabricClientCommandSource() {
            @Override
            public void sendFeedback(class_2561 message) {
                chat.method_1812(message);
            }

            @Override
            public void sendError(class_2561 message) {
                // The error is added unformatted here; Fabric's own source shows errors in red.
                chat.method_1812(message);
            }
        };
        try {
            ClientCommandManager.getActiveDispatcher().execute(line, source);
        } catch (CommandSyntaxException e) {
            source.sendError(class_2561.method_43470(e.getMessage()));
        }
    }

    /** One client tick: start event, input, the world and its entities (the player's movement tick included), end event. */
    public void method_1574() {
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(this);
        if (itemUseCooldown > 0) itemUseCooldown--;
        if (field_1724 != null) {
            if (field_1755 == null) handleInput();
            else field_1761.cancelBlockBreaking();
        }
        if (field_1687 != null) {
            field_1687.tick();
            if (field_1724 != null && !field_1687.entities().contains(field_1724)) field_1724.tick();
        }
        soundSystem.tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /**
     * Only inventory, attack and use are read here; the game also handles the hotbar, drop, chat
     * and other keys.
     */
    private void handleInput() {
        class_315 o = field_1690;
        while (o.field_1822.method_1436()) method_1507(new class_490(field_1724));
        if (field_1755 != null) return;
        if (field_1724.method_6115()) {
            // Using an item: letting go of use releases it; other presses are dropped.
            if (!o.field_1904.method_1434()) field_1761.stopUsingItem(field_1724);
            while (o.field_1886.method_1436()) ;
            while (o.field_1904.method_1436()) ;
        } else {
            while (o.field_1886.method_1436()) method_1536();
            while (o.field_1904.method_1436()) method_1583();
            // Holding use repeats it every 4 ticks.
            if (o.field_1904.method_1434() && itemUseCooldown == 0) method_1583();
        }
        method_1590(o.field_1886.method_1434() && !field_1724.method_6115());
    }

    /** Attack: hits the targeted entity or starts breaking the targeted block; true when breaking started. */
    private boolean method_1536() {
        // No hand swing here, and none while breaking below; the game swings the main hand for
        // both.
        if (field_1765 instanceof class_3966 hit) {
            field_1761.attackEntity(field_1724, hit.method_17782());
        } else if (field_1765 instanceof class_3965 hit && hit.method_17783() == class_239.class_240.field_1332
                && !field_1687.method_8320(hit.method_17777()).method_26215()) {
            return field_1761.attackBlock(hit.method_17777(), hit.method_17780());
        }
        return false;
    }

    /** Holding attack on a block goes on breaking it; anything else stops breaking. */
    private void method_1590(boolean holding) {
        if (holding && field_1765 instanceof class_3965 hit && hit.method_17783() == class_239.class_240.field_1332
                && !field_1687.method_8320(hit.method_17777()).method_26215()) {
            field_1761.updateBlockBreakingProgress(hit.method_17777(), hit.method_17780());
        } else {
            field_1761.cancelBlockBreaking();
        }
    }

    /** Use, per hand: the targeted entity, else the targeted block, else the held item; the first taken use ends it. */
    private void method_1583() {
        // Use starts here even while a block is being broken; the game skips use then.
        itemUseCooldown = 4;
        for (class_1268 hand : class_1268.values()) {
            if (field_1765 instanceof class_3966 hit) {
                class_1269 r = field_1761.method_2917(field_1724, hit.method_17782(), hit, hand);
                if (r == class_1269.PASS) r = field_1761.method_2905(field_1724, hit.method_17782(), hand);
                if (r != class_1269.PASS) return;
            } else if (field_1765 instanceof class_3965 hit && hit.method_17783() == class_239.class_240.field_1332) {
                if (field_1761.method_2896(field_1724, hand, hit) != class_1269.PASS) return;
            }
            if (field_1761.interactItem(field_1724, hand) != class_1269.PASS) return;
        }
    }

    /** One frame: queued tasks, the mouse, the game render, the HUD, then the open screen. */
    public void method_1523(boolean tick) {
        // The frame limiter: the mod's easing reads the wall clock, so frames come FRAME_SECONDS apart.
        long wait = lastFrameNanos + (long) (FRAME_SECONDS * 1e9) - System.nanoTime();
        if (wait > 0) java.util.concurrent.locks.LockSupport.parkNanos(wait);
        lastFrameNanos = System.nanoTime();
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        mouse.method_1606(FRAME_SECONDS);
        field_1773.method_3192(tickCounter, tick);
        soundSystem.method_4840(field_1773.method_19418());
        class_332 context = new class_332(window.method_4486(), window.method_4502());
        field_1705.method_1753(context, tickCounter);
        if (field_1755 != null) {
            field_1755.method_47413(context, (int) mouse.method_68879(window), (int) mouse.method_68883(window),
                    tickCounter.tickProgress());
        }
        lastFrame = context;
    }
}
