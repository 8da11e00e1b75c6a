// Stand-in for the game's native image (class_1011): ARGB pixels in memory, written to PNG with javax.imageio.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import javax.imageio.ImageIO;

public class class_1011 implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    public class_1011(int width, int height) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public int method_4307() {
        return width;
    }

    public int method_4323() {
        return height;
    }

    /** A copy of the pixels as ARGB, row by row. */
    public int[] method_4322() {
        return pixels().clone();
    }

    public void method_4314(Path file) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, width, height, pixels(), 0, width);
        if (!ImageIO.write(image, "png", file.toFile())) throw new IOException("no PNG writer");
    }

    private int[] pixels() {
        if (pixels == null) throw new IllegalStateException("image is closed");
        return pixels;
    }

    @Override
    public void close() {
        pixels = null;
    }
}
