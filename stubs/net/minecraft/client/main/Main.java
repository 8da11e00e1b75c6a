// Stand-in for the game's main class: starts the client in a run folder and plays a play script, one player action a line.
package net.minecraft.client.main;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import net.minecraft.GuiWidget;
import net.minecraft.class_1041;
import net.minecraft.class_1113;
import net.minecraft.class_10185;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1542;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1923;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2540;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3419;
import net.minecraft.class_3675;
import net.minecraft.class_3965;
import net.minecraft.class_3966;
import net.minecraft.class_4184;
import net.minecraft.class_465;
import net.minecraft.class_4588;
import net.minecraft.class_5636;
import net.minecraft.class_743;
import net.minecraft.class_746;

/**
 * Drives a client from a play script: main reads the script file, and play echoes each line that
 * is not blank and does not start with # as "> " plus the line, then hands it to run. run splits
 * the line on whitespace and dispatches on its first word to world edits, input events, ticks,
 * settings-file edits and print reports, all written to the given stream. The placed set links
 * fill and the hidden report: fill adds each non-air position and removes each air one, and the
 * report lists placed blocks missing from the renderer's meshed set, skipping any that are now air
 * or buried.
 */
public final class Main {
    private final class_310 client;
    private final PrintStream out;
    /** Every position a fill put a block at, for telling which of them the renderer left out. */
    private final LongSet placed = new LongOpenHashSet();

    public Main(class_310 client, PrintStream out) {
        this.client = client;
        this.out = out;
    }

    /** Usage: Main SCRIPT [RUN_FOLDER]; the run folder defaults to the working directory. */
    public static void main(String[] args) throws IOException {
        // The game's Main parses named launch options such as --gameDir and then starts the
        // client; this stub instead takes a script path and an optional run folder as positional
        // arguments. With no script it prints the usage line and exits with status 2, and a
        // missing run folder is created before the client starts in it.
        if (args.length < 1) {
            System.err.println("usage: Main SCRIPT [RUN_FOLDER]");
            System.exit(2);
        }
        List<String> script = Files.readAllLines(Path.of(args[0]));
        Path runDir = Path.of(args.length > 1 ? args[1] : ".").toAbsolutePath();
        Files.createDirectories(runDir);
        new Main(class_310.start(runDir), System.out).play(script);
    }

    public void play(List<String> script) {
        for (String raw : script) {
            String line = raw.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            out.println("> " + line);
            run(line);
        }
    }

    private void run(String line) {
        String[] a = line.split("\\s+");
        switch (a[0]) {
            case "fill" -> fill(a);
            case "player" -> player(a);
            case "spawn" -> {
                class_1297 e = class_1297.create(a[1], client.field_1687);
                if (e == null) throw new IllegalArgumentException("unknown entity " + a[1]);
                e.setPos(d(a[2]), d(a[3]), d(a[4]));
                client.field_1687.addEntity(e);
            }
            case "time" -> client.field_1687.setTime(Long.parseLong(a[1]));
            case "sound" -> client.soundSystem().method_4854(new class_1113(a[1], class_3419.field_15245,
                    d(a[2]), d(a[3]), d(a[4]), 1f, false));
            case "item" -> {
                class_1792 item = class_1802.byName(a[4]);
                if (item == null) throw new IllegalArgumentException("unknown item " + a[4]);
                client.field_1687.addEntity(new class_1542(client.field_1687, d(a[1]), d(a[2]), d(a[3]),
                        new class_1799(item, 1)));
            }
            case "tick" -> {
                for (int i = Integer.parseInt(a[1]); i > 0; i--) {
                    client.method_1574();
                    client.method_1523(true);
                }
            }
            case "key" -> {
                client.key(class_3675.byName(a[1]), true);
                client.key(class_3675.byName(a[1]), false);
            }
            case "hold", "release" -> {
                boolean down = a[0].equals("hold");
                if (a[1].equals("left") || a[1].equals("right")) client.mouse().button(a[1].equals("left") ? 0 : 1, down);
                else client.key(class_3675.byName(a[1]), down);
            }
            case "hand" -> {
                class_1792 item = a[1].equals("empty") ? null : class_1802.byName(a[1]);
                if (item == null && !a[1].equals("empty")) throw new IllegalArgumentException("unknown item " + a[1]);
                client.field_1724.setStackInHand(class_1268.field_5808,
                        item == null ? class_1799.EMPTY : new class_1799(item, a.length > 2 ? i(a[2]) : 1));
            }
            case "mouse" -> client.mouse().move(d(a[1]), d(a[2]));
            case "scroll" -> client.mouse().method_1598(client.method_22683().method_4490(), 0, d(a[1]));
            case "click" -> {
                // click left|right, or click LABEL: the left button on the open screen's widget of that label.
                if (!a[1].equals("left") && !a[1].equals("right")) pointAt(line.substring(5).strip());
                int button = a[1].equals("right") ? 1 : 0;
                client.mouse().button(button, true);
                client.mouse().button(button, false);
            }
            case "drag" -> {
                // drag LABEL FRACTION: press on the widget's middle, move to that fraction of its width, let go.
                GuiWidget w = pointAt(line.substring(4, line.lastIndexOf(' ')).strip());
                client.mouse().button(0, true);
                moveTo(w.atX(d(a[a.length - 1])), w.atY(0.5));
                client.mouse().button(0, false);
            }
            case "window" -> client.resize(i(a[1]), i(a[2]));
            case "type" -> client.runCommand(line.substring(line.indexOf('/') + 1));
            case "hurt" -> living(a[1]).hurt(Float.parseFloat(a[2]));
            case "heal" -> living(a[1]).heal(Float.parseFloat(a[2]));
            case "chunk" -> {
                // The server sends or drops a column; the renderer rebuilds the column's sections.
                int x = i(a[2]), z = i(a[3]);
                if (a[1].equals("unload")) client.field_1687.chunkManager.method_2859(new class_1923(x, z));
                else client.field_1687.chunkManager.method_16020(x, z, new class_2540(), new HashMap<>(), v -> { });
                for (int y = client.field_1687.method_31607() >> 4; y < 20; y++) client.field_1769.method_8571(x, y, z);
            }
            case "view" -> {
                // A new view distance: the chunk map takes the load distance and the renderer reloads.
                client.field_1687.chunkManager.method_20180(i(a[1]));
                client.field_1769.method_3279();
            }
            case "glide" -> client.field_1724.startGliding();
            case "config" -> config(a[1], a[2], a[3]);
            case "shaders" -> net.irisshaders.iris.api.v0.IrisApi.getInstance().setShaderPackInUse(a[1].equals("on"));
            case "print" -> print(a[1]);
            default -> throw new IllegalArgumentException("unknown action: " + line);
        }
    }

    private void fill(String[] a) {
        class_2680 state = class_2246.parse(a[7]);
        int x1 = i(a[1]), y1 = i(a[2]), z1 = i(a[3]), x2 = i(a[4]), y2 = i(a[5]), z2 = i(a[6]);
        for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++) {
            for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++) {
                for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++) {
                    class_2338 pos = new class_2338(x, y, z);
                    client.field_1687.setBlock(pos, state);
                    if (state.method_26215()) placed.remove(pos.method_10063());
                    else placed.add(pos.method_10063());
                }
            }
        }
    }

    /** Edits the settings file FILE under the run folder's config/ as a player would: sets the JSON value at a dotted path. */
    private void config(String file, String path, String value) {
        Path p = client.field_1697.toPath().resolve("config").resolve(file);
        try {
            JsonObject root = Files.exists(p) ? JsonParser.parseString(Files.readString(p)).getAsJsonObject() : new JsonObject();
            String[] keys = path.split("\\.");
            JsonObject o = root;
            for (int k = 0; k < keys.length - 1; k++) {
                if (!o.has(keys[k])) o.add(keys[k], new JsonObject());
                o = o.getAsJsonObject(keys[k]);
            }
            o.add(keys[keys.length - 1], JsonParser.parseString(value));
            Files.createDirectories(p.getParent());
            Files.writeString(p, root.toString());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void player(String[] a) {
        if (client.field_1724 == null) {
            client.field_1724 = new class_746(client.field_1687, new class_743(client.field_1690));
            client.field_1687.addEntity(client.field_1724);
        }
        client.field_1724.setPos(d(a[1]), d(a[2]), d(a[3]));
        if (a.length > 4) client.field_1724.method_36456(Float.parseFloat(a[4]));
    }

    /** The player, or the living entity of that kind (as spawned) nearest to the player. */
    private class_1309 living(String kind) {
        if (kind.equals("player")) return client.field_1724;
        return client.field_1687.entities().stream()
                .filter(e -> e instanceof class_1309 && e.toString().startsWith(kind + "#"))
                .map(e -> (class_1309) e)
                .min(java.util.Comparator.comparingDouble(e -> e.method_5858(client.field_1724)))
                .orElseThrow(() -> new IllegalArgumentException("no living " + kind));
    }

    private void print(String what) {
        switch (what) {
            case "camera" -> {
                class_4184 cam = client.field_1773.method_19418();
                out.println("camera " + vec(cam.method_71156()) + " yaw " + f(cam.method_19330()) + " pitch " + f(cam.method_19329())
                        + (client.field_1724 != null ? " player " + vec(client.field_1724.method_73189()) : ""));
            }
            case "player" -> {
                class_746 p = client.field_1724;
                class_10185 in = p.field_3913.field_54155;
                out.println("player " + vec(p.method_73189()) + " yaw " + f(p.method_36454()) + " pitch " + f(p.method_36455())
                        + " velocity " + vec(p.method_18798()) + (p.method_24828() ? " on ground" : "") + (p.method_5799() ? " in water" : "")
                        + (p.method_6128() ? " gliding" : "") + (in.comp_3164() ? " sneaking" : "")
                        + (p.method_5854() != null ? " riding " + p.method_5854() + " yaw " + f(p.method_5854().method_36454()) : ""));
            }
            case "cursor", "target" -> {
                class_239 hit = client.field_1765;
                String target = hit instanceof class_3966 e ? "entity " + e.method_17782()
                        : hit instanceof class_3965 b && hit.method_17783() == class_239.class_240.field_1332
                        ? "block " + pos(b.method_17777()) + " " + client.field_1687.method_8320(b.method_17777()).method_26204()
                        + " face " + b.method_17780().name().toLowerCase(Locale.ROOT)
                        : "none";
                out.println("cursor " + f(client.mouse().method_68879(client.method_22683())) + " "
                        + f(client.mouse().method_68883(client.method_22683())) + " target " + target);
            }
            case "hidden", "meshed" -> {
                LongSet meshed = client.field_1769.meshedBlocks();
                StringBuilder hidden = new StringBuilder();
                int count = 0;
                for (long p : placed) {
                    if (meshed.contains(p) || client.field_1687.method_8320(unpack(p)).method_26215() || buried(p)) continue;
                    count++;
                    if (count <= 40) hidden.append(' ').append(pos(unpack(p)));
                }
                out.println(what.equals("meshed") ? "meshed " + meshed.size() + " blocks"
                        : "hidden " + count + " blocks" + hidden + (count > 40 ? " ..." : ""));
            }
            case "hud", "screen" -> {
                class_332 frame = client.lastFrame();
                if (what.equals("screen")) out.println("screen " + (client.field_1755 == null ? "none" : client.field_1755.getClass().getSimpleName())
                        + (client.field_1755 instanceof class_465<?> h && h.clickedSlot >= 0 ? " clicked slot " + h.clickedSlot : ""));
                if (frame != null) frame.draws().forEach(d -> out.println("  " + d));
            }
            case "outlined" -> out.println("outlined " + client.field_1769.outlinedEntities());
            case "sections" -> out.println(client.field_1769.sodiumSections());
            case "buffered" -> {
                class_243 cam = client.field_1773.method_19418().method_71156();
                client.field_1769.consumers().layers.forEach((layer, rec) -> {
                    double[] box = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
                    for (class_4588.Recording.Vertex v : rec.vertices) {
                        double[] p = {v.x + cam.field_1352, v.y + cam.field_1351, v.z + cam.field_1350};
                        for (int k = 0; k < 3; k++) {
                            box[k] = Math.min(box[k], p[k]);
                            box[k + 3] = Math.max(box[k + 3], p[k]);
                        }
                    }
                    out.println("buffered " + layer + " " + rec.vertices.size() + " vertices" + (rec.vertices.isEmpty() ? ""
                            : " from " + vec(new class_243(box[0], box[1], box[2])) + " to " + vec(new class_243(box[3], box[4], box[5]))
                            + " alpha " + (rec.vertices.getFirst().argb >>> 24)));
                });
            }
            case "lens" -> {
                class_4184 cam = client.field_1773.method_19418();
                class_5636 tint = cam.method_19334();
                out.println("lens " + (client.field_1690.method_31044().method_31034() ? "first" : "third") + "-person body "
                        + (cam.method_19333() ? "drawn" : "hidden") + " hand " + (client.field_1773.handRendered() ? "drawn" : "hidden")
                        + " tint " + (tint == class_5636.field_27888 ? "none" : tint == class_5636.field_27886 ? "water" : "lava")
                        + " (lens in " + client.field_1687.method_8316(cam.method_19328()) + ") fov "
                        + f(client.field_1773.method_3196(cam, 1f, true)) + " far " + f(client.field_1773.method_32796())
                        + " bob/tilt " + (client.field_1773.viewShaken() ? "yes" : "no"));
            }
            case "chat" -> client.field_1705.method_1743().messages().forEach(m -> out.println("chat " + m.getString()));
            case "files" -> {
                Path root = client.field_1697.toPath();
                try (Stream<Path> files = Files.walk(root)) {
                    files.filter(Files::isRegularFile).sorted().forEach(p -> {
                        try {
                            out.println("file " + root.relativize(p) + " " + Files.size(p) + " bytes");
                        } catch (IOException e) {
                            throw new IllegalStateException(e);
                        }
                    });
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
            case "entities" -> {
                out.println("entities drawn " + client.field_1769.renderedEntities());
                out.println("block entities drawn " + client.field_1769.blockEntityStates().stream()
                        .map(s -> pos(s.pos)).toList());
            }
            case "sound" -> {
                out.println("listener " + vec(client.soundSystem().listener()));
                client.soundSystem().playing().forEach((s, v) -> out.println("sound " + s + " volume " + f(v)));
            }
            case "render" -> {
                for (RenderPass pass : RenderSystem.getDevice().passes) {
                    out.println("pass " + pass.label);
                    for (RenderPass.Draw d : pass.draws) {
                        out.println("  draw " + d.pipeline().location + " " + d.count() + " vertices, bound "
                                + d.bindings().entrySet().stream().map(b -> b.getValue() instanceof RenderPass.BoundTexture t
                                ? b.getKey() + " (" + t.view().texture().label + ", depth "
                                + String.format(Locale.ROOT, "%.6f", t.view().texture().depth) + ")" : b.getKey()).toList());
                    }
                }
            }
            case "buffers" -> {
                for (GpuBuffer b : RenderSystem.getDevice().buffers) {
                    ByteBuffer data = ByteBuffer.wrap(b.bytes()).order(ByteOrder.nativeOrder());
                    List<String> floats = new ArrayList<>();
                    for (int i = 0; i < Math.min(20, b.size() / 4); i++) floats.add(f(data.getFloat(i * 4)));
                    long nonzero = IntStream.range(20, b.size() / 4).filter(i -> data.getInt(i * 4) != 0).count();
                    out.println("buffer " + b.label + " " + b.size() + " bytes" + (b.isClosed() ? " (closed)" : "")
                            + ", floats " + floats + ", then " + nonzero + " nonzero words");
                }
            }
            default -> throw new IllegalArgumentException("unknown print: " + what);
        }
    }

    /** Moves the cursor to the middle of the open screen's first widget whose label starts with the text. */
    private GuiWidget pointAt(String label) {
        GuiWidget w = client.field_1755 == null ? null : client.field_1755.children().stream()
                .filter(c -> c.getMessage().getString().startsWith(label)).findFirst().orElse(null);
        if (w == null) throw new IllegalArgumentException("no widget labelled " + label);
        moveTo(w.atX(0.5), w.atY(0.5));
        return w;
    }

    /** Moves the cursor to a point in GUI-scaled units. */
    private void moveTo(double x, double y) {
        class_1041 w = client.method_22683();
        client.mouse().move((x - client.mouse().method_68879(w)) * w.method_4480() / w.method_4486(),
                (y - client.mouse().method_68883(w)) * w.method_4507() / w.method_4502());
    }

    /** Whether every neighbour of the block is an opaque full cube, so that it has no face to draw anyway. */
    private boolean buried(long p) {
        for (class_2350 side : class_2350.values()) {
            if (!client.field_1687.method_8320(unpack(p).method_10093(side)).method_26216()) return false;
        }
        return true;
    }

    private static class_2338 unpack(long p) {
        return new class_2338(class_2338.method_10061(p), class_2338.method_10071(p), class_2338.method_10083(p));
    }

    private static String vec(class_243 v) {
        return "(" + f(v.field_1352) + ", " + f(v.field_1351) + ", " + f(v.field_1350) + ")";
    }

    private static String pos(class_2338 p) {
        return p.method_10263() + "," + p.method_10264() + "," + p.method_10260();
    }

    private static String f(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    private static double d(String s) {
        return Double.parseDouble(s);
    }

    private static int i(String s) {
        return Integer.parseInt(s);
    }
}
