/* Stand-in for Minecraft 1.21.1's NativeImage (stubs/): an in-memory ABGR pixel array; read() decodes PNG. */
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private final Format format;
    private final int width;
    private final int height;
    private int[] pixels;

    /**
     * The calloc flag and the format are ignored: every image holds one int per pixel, where the
     * real one allocates native memory sized by the format.
     */
    public NativeImage(Format format, int width, int height, boolean calloc) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        this.format = format;
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    /** Reads a PNG; pixels are kept as ABGR like the real image's getPixelRGBA. */
    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage bi = ImageIO.read(in);
        if (bi == null) throw new IOException("Not a readable image");
        NativeImage img = new NativeImage(Format.RGBA, bi.getWidth(), bi.getHeight(), false);
        for (int y = 0; y < bi.getHeight(); y++) {
            for (int x = 0; x < bi.getWidth(); x++) {
                int argb = bi.getRGB(x, y);
                int abgr = (argb & 0xFF00FF00) | ((argb >> 16) & 0xFF) | ((argb & 0xFF) << 16);
                img.pixels[y * img.width + x] = abgr;
            }
        }
        return img;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    private void check(int x, int y) {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        if (x < 0 || y < 0 || x >= width || y >= height)
            throw new IllegalArgumentException(String.format("(%s, %s) outside of image bounds (%s, %s)", x, y, width, height));
    }

    /**
     * There is no RGBA-format check here, where the real method throws for any other format.
     */
    public int getPixelRGBA(int x, int y) {
        check(x, y);
        return pixels[y * width + x];
    }

    public void setPixelRGBA(int x, int y, int abgr) {
        check(x, y);
        pixels[y * width + x] = abgr;
    }

    @Override
    public void close() {
        pixels = null;
    }

    public enum Format {
        RGBA, RGB, LUMINANCE_ALPHA, LUMINANCE
    }
}
