/*
 * Records a short GIF of the screen: trigger starts a capture, tick is polled repeatedly to move
 * it through the Phase states, and finish hands the collected frames to a background thread that
 * writes them to a numbered file under the screenshots folder. Each frame comes from a static
 * class_318 method found by reflection, either returned directly or delivered later through a
 * Consumer callback; while a callback is outstanding, awaitingFrame holds back further requests.
 * All state is static and trigger refuses to start unless the phase is IDLE, so only one recording
 * runs at a time. finish restores field_1842 to the value saved at start, and abort does the same
 * when given a non-null mc.
 */
package com.dorlezo.isocraft.client;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.FileImageOutputStream;
import javax.imageio.stream.ImageOutputStream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_318;

@Environment(EnvType.CLIENT)
public final class IsoGifRecorder {
    /**
     * Together with FRAME_INTERVAL_MS this also caps the frame count at 10_000 / 100 = 100,
     * checked in tick.
     */
    private static final int DURATION_MS = 10_000;
    private static final int FRAME_INTERVAL_MS = 100;
    /**
     * Wider captures are scaled down to this width, keeping the aspect ratio; narrower ones keep
     * their size.
     */
    private static final int MAX_OUTPUT_WIDTH = 960;

    @Environment(EnvType.CLIENT)
    private enum Phase {
        IDLE,
        SETTLE,
        RECORDING,
        ENCODING
    }

    private static final DateTimeFormatter NAME_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss");
    /**
     * Stays ENCODING until encodeAndNotify's task resets it to IDLE, which keeps trigger from
     * starting over a save in progress.
     */
    private static volatile Phase phase = Phase.IDLE;
    private static long phaseNanos;
    /**
     * Zero means no frame has been stored yet, so tick requests one immediately.
     */
    private static volatile long lastFrameNanos;
    private static volatile boolean awaitingFrame;
    /**
     * Time of the outstanding callback request; tick aborts if no frame arrives within 1,500 ms of
     * it.
     */
    private static volatile long pendingFrameNanos;
    private static boolean savedHudHidden;
    private static final List<BufferedImage> frames = new ArrayList<>();

    private IsoGifRecorder() {
    }

    /**
     * Does nothing without mc or mc.field_1687; otherwise saves field_1842, sets it to true,
     * resets all frame state and enters SETTLE, so the first frame is requested only after tick
     * sees 250 ms pass.
     */
    public static void trigger(class_310 mc) {
        if (mc == null || mc.field_1687 == null) {
            return;
        }
        if (phase != Phase.IDLE) {
            chat(mc, phase == Phase.ENCODING ? "Isocraft GIF is still saving..." : "Isocraft GIF is already recording...");
            return;
        }
        savedHudHidden = mc.field_1690.field_1842;
        mc.field_1690.field_1842 = true;
        frames.clear();
        phase = Phase.SETTLE;
        phaseNanos = System.nanoTime();
        lastFrameNanos = 0L;
        awaitingFrame = false;
        pendingFrameNanos = 0L;
        chat(mc, "Recording Isocraft GIF...");
    }

    public static void tick(class_310 mc) {
        if (phase == Phase.IDLE || phase == Phase.ENCODING) {
            return;
        }
        // Losing mc or its field_1687 mid-recording drops the frames rather than encoding them.
        if (mc == null || mc.field_1687 == null) {
            abort(mc);
            return;
        }

        long now = System.nanoTime();
        long ageMs = (now - phaseNanos) / 1_000_000L;
        if (phase == Phase.SETTLE) {
            // The settle delay counts from trigger; after it phaseNanos restarts, so the 10 s
            // duration counts from the first frame request.
            if (ageMs >= 250L) {
                phase = Phase.RECORDING;
                phaseNanos = now;
                requestFrame(mc, now);
            }
            return;
        }

        // While a callback frame is outstanding there is no new request and no finish check; more
        // than 1.5 s without it ends the recording.
        if (awaitingFrame) {
            if ((now - pendingFrameNanos) / 1_000_000L > 1_500L) {
                abort(mc);
                chat(mc, "Isocraft GIF capture failed: screenshot timed out");
            }
            return;
        }

        // Stops at 10 s of recording or 100 frames, whichever comes first.
        if (ageMs >= DURATION_MS || frames.size() >= DURATION_MS / FRAME_INTERVAL_MS) {
            finish(mc);
            return;
        }
        // Requests at most one frame per 100 ms, measured from the last stored frame; slow ticks
        // stretch the gap, so the GIF's fixed 100 ms delay can play faster than real time.
        if (lastFrameNanos == 0L || (now - lastFrameNanos) / 1_000_000L >= FRAME_INTERVAL_MS) {
            requestFrame(mc, now);
        }
    }

    /**
     * Prefers the one-argument screenshot method and stores its image at once; if that yields no
     * class_1011 it falls back to the callback form. Any failure aborts and reports the
     * throwable's message in chat.
     */
    private static void requestFrame(class_310 mc, long requestNanos) {
        try {
            class_1011 immediate = takeImmediateScreenshot(mc);
            if (immediate != null) {
                // try-with-resources closes the class_1011 once its pixels are copied into a
                // BufferedImage.
                try (immediate) {
                    frames.add(toBufferedImage(immediate));
                    lastFrameNanos = requestNanos;
                }
                return;
            }

            requestCallbackScreenshot(mc, requestNanos);
        } catch (Throwable t) {
            abort(mc);
            chat(mc, "Isocraft GIF capture failed: " + t.getMessage());
        }
    }

    private static class_1011 takeImmediateScreenshot(class_310 mc) throws Exception {
        Object framebuffer = mc.method_1522();
        // Null when class_318 has no matching static single-argument method or its result is not a
        // class_1011; either way requestFrame takes the callback path.
        Method directMethod = findScreenshotMethod(framebuffer, false);
        if (directMethod != null) {
            Object result = invokeScreenshot(directMethod, framebuffer);
            if (result instanceof class_1011 nativeImage) {
                return nativeImage;
            }
        }
        return null;
    }

    private static void requestCallbackScreenshot(class_310 mc, long requestNanos) throws Exception {
        Object framebuffer = mc.method_1522();
        Method callbackMethod = findScreenshotMethod(framebuffer, true);
        if (callbackMethod == null) {
            throw new NoSuchMethodException("compatible ScreenshotRecorder.takeScreenshot method not found");
        }

        // Set before invoking so tick holds off new requests until the frame arrives; reset if the
        // call throws so tick does not sit out the 1.5 s timeout.
        awaitingFrame = true;
        pendingFrameNanos = requestNanos;
        Consumer<class_1011> callback = nativeImage -> handleCallbackFrame(mc, nativeImage);
        try {
            invokeScreenshot(callbackMethod, framebuffer, callback);
        } catch (Throwable t) {
            awaitingFrame = false;
            pendingFrameNanos = 0L;
            throw t;
        }
    }

    /**
     * Converts the native image and closes it on both paths, then defers the list update or the
     * failure to mc.execute, so frames and phase change only inside that task.
     */
    private static void handleCallbackFrame(class_310 mc, class_1011 nativeImage) {
        BufferedImage image;
        try {
            image = toBufferedImage(nativeImage);
        } catch (Throwable t) {
            mc.execute(() -> failCapture(mc, t));
            return;
        } finally {
            if (nativeImage != null) {
                nativeImage.close();
            }
        }

        mc.execute(() -> acceptCallbackFrame(image));
    }

    private static void acceptCallbackFrame(BufferedImage image) {
        // A frame arriving after abort or finish is dropped; lastFrameNanos takes the arrival
        // time, so the next interval counts from when the frame came back.
        if (phase != Phase.RECORDING) {
            return;
        }
        frames.add(image);
        awaitingFrame = false;
        pendingFrameNanos = 0L;
        lastFrameNanos = System.nanoTime();
    }

    private static void failCapture(class_310 mc, Throwable t) {
        abort(mc);
        chat(mc, "Isocraft GIF capture failed: " + t.getMessage());
    }

    /**
     * Scans the public methods of class_318 for a static one whose first parameter accepts this
     * framebuffer: for callback, exactly two parameters with a Consumer second; otherwise exactly
     * one parameter and a class_1011 return. The first match in getMethods order wins, and that
     * order is unspecified.
     */
    private static Method findScreenshotMethod(Object framebuffer, boolean callback) {
        for (Method method : class_318.class.getMethods()) {
            if (!Modifier.isStatic(method.getModifiers())) {
                continue;
            }
            Class<?>[] params = method.getParameterTypes();
            if (callback) {
                if (params.length == 2 && params[0].isInstance(framebuffer) && Consumer.class.isAssignableFrom(params[1])) {
                    return method;
                }
            } else if (params.length == 1 && params[0].isInstance(framebuffer) && class_1011.class.isAssignableFrom(method.getReturnType())) {
                return method;
            }
        }
        return null;
    }

    /**
     * Unwraps InvocationTargetException so callers and chat messages see the screenshot method's
     * own exception instead of the reflective wrapper.
     */
    private static Object invokeScreenshot(Method method, Object... args) throws Exception {
        try {
            return method.invoke(null, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Exception exception) {
                throw exception;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new RuntimeException(cause);
        }
    }

    /**
     * Forces every pixel fully opaque, builds an RGB image, and scales it with nearest-neighbour
     * sampling only when wider than MAX_OUTPUT_WIDTH; e.g. 1920x1080 gives targetW 960 and targetH
     * round(1080 * 0.5) = 540.
     */
    private static BufferedImage toBufferedImage(class_1011 nativeImage) {
        int sourceW = nativeImage.method_4307();
        int sourceH = nativeImage.method_4323();
        int targetW = Math.min(sourceW, MAX_OUTPUT_WIDTH);
        // Math.max keeps the height at least 1 for very wide, short sources.
        int targetH = Math.max(1, Math.round(sourceH * ((float) targetW / (float) sourceW)));

        int[] pixels = nativeImage.method_4322();
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] |= 0xFF000000;
        }
        BufferedImage source = new BufferedImage(sourceW, sourceH, BufferedImage.TYPE_INT_RGB);
        source.setRGB(0, 0, sourceW, sourceH, pixels, 0, sourceW);
        if (sourceW == targetW && sourceH == targetH) {
            return source;
        }
        BufferedImage scaled = new BufferedImage(targetW, targetH, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = scaled.createGraphics();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            graphics.drawImage(source, 0, 0, targetW, targetH, null);
        } finally {
            graphics.dispose();
        }
        return scaled;
    }

    /**
     * Restores field_1842 at once, copies and clears frames so the list can be reused, and encodes
     * on a daemon thread; phase stays ENCODING until that thread's result is posted back.
     */
    private static void finish(class_310 mc) {
        mc.field_1690.field_1842 = savedHudHidden;
        List<BufferedImage> copy = new ArrayList<>(frames);
        frames.clear();
        phase = Phase.ENCODING;
        File output = nextGifFile(new File(mc.field_1697, "screenshots"));
        Thread encoder = new Thread(() -> encodeAndNotify(mc, copy, output), "Isocraft GIF Encoder");
        encoder.setDaemon(true);
        encoder.start();
    }

    private static void encodeAndNotify(class_310 mc, List<BufferedImage> copy, File output) {
        try {
            // Delay of 10 centiseconds = 100 ms per frame, matching FRAME_INTERVAL_MS.
            encodeGif(copy, output, 10);
            mc.execute(() -> {
                phase = Phase.IDLE;
                chat(mc, "Isocraft GIF saved: " + output.getName());
            });
        } catch (Throwable t) {
            mc.execute(() -> {
                phase = Phase.IDLE;
                chat(mc, "Isocraft GIF save failed: " + t.getMessage());
            });
        }
    }

    /**
     * Creates the folder if needed and picks the first free name: base.gif, then base_2.gif,
     * base_3.gif and so on when several recordings fall in the same second.
     */
    private static File nextGifFile(File dir) {
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String base = "isocraft-" + LocalDateTime.now().format(NAME_TIME);
        File file = new File(dir, base + ".gif");
        int i = 2;
        while (file.exists()) {
            file = new File(dir, base + "_" + i + ".gif");
            i++;
        }
        return file;
    }

    /**
     * Throws on an empty list or when ImageIO offers no GIF writer; every frame shares one
     * metadata object built for TYPE_INT_RGB, so all frames get the same delay and extensions.
     */
    private static void encodeGif(List<BufferedImage> images, File output, int delayCs) throws IOException {
        if (images.isEmpty()) {
            throw new IOException("no frames captured");
        }
        Iterator<ImageWriter> writers = ImageIO.getImageWritersBySuffix("gif");
        if (!writers.hasNext()) {
            throw new IOException("no GIF writer available");
        }
        ImageWriter writer = writers.next();
        ImageWriteParam params = writer.getDefaultWriteParam();
        ImageTypeSpecifier type = ImageTypeSpecifier.createFromBufferedImageType(BufferedImage.TYPE_INT_RGB);
        IIOMetadata metadata = writer.getDefaultImageMetadata(type, params);
        configureGifMetadata(metadata, delayCs);

        try (ImageOutputStream out = new FileImageOutputStream(output)) {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            for (BufferedImage image : images) {
                writer.writeToSequence(new IIOImage(image, null, metadata), params);
            }
            writer.endWriteSequence();
        } finally {
            writer.dispose();
        }
    }

    /**
     * Edits the writer's native metadata tree, setting the GraphicControlExtension attributes with
     * a delay of at least 1 and appending a NETSCAPE application extension, then writes the tree
     * back with setFromTree, without which the edits would not take effect.
     */
    private static void configureGifMetadata(IIOMetadata metadata, int delayCs) throws IOException {
        String name = metadata.getNativeMetadataFormatName();
        IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(name);
        IIOMetadataNode graphics = node(root, "GraphicControlExtension");
        graphics.setAttribute("disposalMethod", "none");
        graphics.setAttribute("userInputFlag", "FALSE");
        graphics.setAttribute("transparentColorFlag", "FALSE");
        graphics.setAttribute("delayTime", Integer.toString(Math.max(1, delayCs)));
        graphics.setAttribute("transparentColorIndex", "0");

        IIOMetadataNode appExtensions = node(root, "ApplicationExtensions");
        IIOMetadataNode loop = new IIOMetadataNode("ApplicationExtension");
        loop.setAttribute("applicationID", "NETSCAPE");
        loop.setAttribute("authenticationCode", "2.0");
        loop.setUserObject(new byte[]{0x1, 0x0, 0x0});
        appExtensions.appendChild(loop);

        metadata.setFromTree(name, root);
    }

    /**
     * Returns the first child whose name matches case-insensitively, creating and appending one
     * when none exists.
     */
    private static IIOMetadataNode node(IIOMetadataNode root, String name) {
        for (int i = 0; i < root.getLength(); i++) {
            if (root.item(i).getNodeName().equalsIgnoreCase(name)) {
                return (IIOMetadataNode) root.item(i);
            }
        }
        IIOMetadataNode child = new IIOMetadataNode(name);
        root.appendChild(child);
        return child;
    }

    /**
     * A no-op while IDLE or ENCODING, so a late timeout or failure cannot cancel an encode already
     * running.
     */
    private static void abort(class_310 mc) {
        if (phase == Phase.IDLE || phase == Phase.ENCODING) {
            return;
        }
        if (mc != null) {
            mc.field_1690.field_1842 = savedHudHidden;
        }
        frames.clear();
        awaitingFrame = false;
        pendingFrameNanos = 0L;
        phase = Phase.IDLE;
    }

    /**
     * Skips the message silently when mc or mc.field_1705 is null.
     */
    private static void chat(class_310 mc, String message) {
        if (mc != null && mc.field_1705 != null) {
            mc.field_1705.method_1743().method_1812(class_2561.method_43470(message));
        }
    }
}
