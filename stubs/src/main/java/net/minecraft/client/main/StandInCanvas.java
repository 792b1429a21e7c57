// Stand-in helper (not a Minecraft class) beside the host example's main: the surface both games' draw contexts
// paint on. An ARGB image of the screen's GUI size times a pixel scale, with a JOML pose applied to every
// coordinate, a scissor stack, fixed-width text in AWT's monospaced font and textures read from the class path
// at assets/<namespace>/<path>; it can be saved as PNG.
package net.minecraft.client.main;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.imageio.ImageIO;

import org.joml.Matrix3x2fStack;

public final class StandInCanvas {
    /** Every character is this many GUI pixels wide, as in the game's font. */
    public static final int CHARACTER_WIDTH = 6;

    private static final Map<String, Optional<BufferedImage>> TEXTURES = new HashMap<>();

    private final int scale;
    private final BufferedImage image;
    private final Matrix3x2fStack matrices = new Matrix3x2fStack(16);
    private final Deque<Rectangle> scissors = new ArrayDeque<>();
    private final Font font = new Font(Font.MONOSPACED, Font.PLAIN, 10);

    public StandInCanvas(int width, int height, int scale) {
        this.scale = scale;
        this.image = new BufferedImage(width * scale, height * scale, BufferedImage.TYPE_INT_ARGB);
    }

    public Matrix3x2fStack matrices() {
        return matrices;
    }

    /** Starts a new frame: clears the image, the pose and the scissor stack. */
    public void clear() {
        Graphics2D graphics = image.createGraphics();
        graphics.setComposite(AlphaComposite.Clear);
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.dispose();
        matrices.clear();
        scissors.clear();
    }

    /** Fills the rectangle between the two corners, whichever way round they are given. */
    public void fill(int x1, int y1, int x2, int y2, int argb) {
        Graphics2D graphics = graphics();
        graphics.setColor(new Color(argb, true));
        graphics.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
        graphics.dispose();
    }

    /** Later drawing is clipped to this rectangle and to every one pushed before it. */
    public void pushScissor(int x1, int y1, int x2, int y2) {
        Rectangle area = new Rectangle(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
        scissors.push(scissors.isEmpty() ? area : scissors.peek().intersection(area));
    }

    public void popScissor() {
        scissors.pop();
    }

    /**
     * Every character counts the same width here; the game's font gives characters their own
     * widths.
     */
    public static int textWidth(String text) {
        return stripFormatting(text).length() * CHARACTER_WIDTH;
    }

    /** Draws text with its top-left corner at x, y; a shadow is drawn a pixel down-right in a quarter of the colour. */
    public void drawText(String text, int x, int y, int argb, boolean shadow) {
        String plain = stripFormatting(text);
        if (shadow) {
            int dark = (argb & 0xFF000000) | ((argb >> 2) & 0x3F3F3F);
            drawCharacters(plain, x + 1, y + 1, dark);
        }
        drawCharacters(plain, x, y, argb);
    }

    private void drawCharacters(String text, int x, int y, int argb) {
        Graphics2D graphics = graphics();
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        graphics.setColor(new Color(argb, true));
        graphics.setFont(font);
        for (int index = 0; index < text.length(); index++) {
            graphics.drawString(String.valueOf(text.charAt(index)), x + index * CHARACTER_WIDTH, y + 8);
        }
        graphics.dispose();
    }

    /**
     * Draws the region (u, v, regionWidth, regionHeight) of a textureWidth x textureHeight texture stretched over
     * (x, y, width, height). A texture that is not on the class path draws nothing.
     */
    public void drawTexture(String namespace, String path, int x, int y, float u, float v, int width, int height,
                            int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        Optional<BufferedImage> texture = TEXTURES.computeIfAbsent(namespace + ":" + path, ignored -> readTexture(namespace, path));
        // A missing texture draws nothing here, where the game draws its missing-texture pattern.
        if (texture.isEmpty()) {
            return;
        }
        BufferedImage source = texture.get();
        double scaleX = source.getWidth() / (double) textureWidth;
        double scaleY = source.getHeight() / (double) textureHeight;
        Graphics2D graphics = graphics();
        graphics.drawImage(source, x, y, x + width, y + height,
                (int) Math.round(u * scaleX), (int) Math.round(v * scaleY),
                (int) Math.round((u + regionWidth) * scaleX), (int) Math.round((v + regionHeight) * scaleY), null);
        graphics.dispose();
    }

    private static Optional<BufferedImage> readTexture(String namespace, String path) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try (InputStream stream = loader.getResourceAsStream("assets/" + namespace + "/" + path)) {
            return stream == null ? Optional.empty() : Optional.ofNullable(ImageIO.read(stream));
        } catch (IOException unreadable) {
            return Optional.empty();
        }
    }

    public void savePng(Path file) {
        try {
            if (file.toAbsolutePath().getParent() != null) {
                Files.createDirectories(file.toAbsolutePath().getParent());
            }
            ImageIO.write(image, "png", file.toFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** GUI pixels scaled to image pixels, then the current pose, then the scissor. */
    private Graphics2D graphics() {
        Graphics2D graphics = image.createGraphics();
        graphics.scale(scale, scale);
        if (!scissors.isEmpty()) {
            graphics.clip(scissors.peek());
        }
        graphics.transform(new AffineTransform(matrices.m00(), matrices.m01(), matrices.m10(), matrices.m11(), matrices.m20(), matrices.m21()));
        return graphics;
    }

    /** Removes the game's formatting codes: a section sign and the character after it. */
    public static String stripFormatting(String text) {
        return text.replaceAll("\u00a7.", "");
    }
}
