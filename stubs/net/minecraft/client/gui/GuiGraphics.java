// Stand-in for Minecraft's 2D renderer: paints into an image that can be saved as a PNG. Text is
// drawn as one filled cell per visible character, as the stand-in has no glyphs, and each string
// drawn is also kept in order, so what a screen shows can be read.
package net.minecraft.client.gui;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphics {
    private final BufferedImage image;
    private final PoseStack pose = new PoseStack();
    private final List<String> texts = new ArrayList<>();

    public GuiGraphics(int width, int height) {
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    }

    public PoseStack pose() { return pose; }
    public List<String> texts() { return texts; }

    /**
     * Only the pose's 2D translation and scale apply to the corners.
     */
    public void fill(int x1, int y1, int x2, int y2, int color) {
        int left = Math.round(pose.x(Math.min(x1, x2))), right = Math.round(pose.x(Math.max(x1, x2)));
        int top = Math.round(pose.y(Math.min(y1, y2))), bottom = Math.round(pose.y(Math.max(y1, y2)));
        float alpha = (color >>> 24) / 255f;
        for (int x = Math.max(0, left); x < Math.min(image.getWidth(), right); x++) {
            for (int y = Math.max(0, top); y < Math.min(image.getHeight(), bottom); y++) {
                int below = image.getRGB(x, y), mixed = 0xFF000000;
                for (int shift = 0; shift < 24; shift += 8) {
                    mixed |= Math.round(((color >> shift) & 0xFF) * alpha + ((below >> shift) & 0xFF) * (1 - alpha)) << shift;
                }
                image.setRGB(x, y, mixed);
            }
        }
    }

    /**
     * dropShadow is ignored here; Minecraft draws a darker copy of the text one pixel down and
     * right when it is set.
     */
    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        texts.add(text);
        for (int i = 0; i < text.length(); i++) {
            int left = x + i * Font.CHARACTER_WIDTH;
            if (!Character.isWhitespace(text.charAt(i))) fill(left, y + 1, left + Font.CHARACTER_WIDTH - 1, y + font.lineHeight - 1, color);
        }
        return x + font.width(text);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text.text(), x, y, color, dropShadow);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text.getString(), x, y, color, dropShadow);
    }

    /**
     * Draws a plain box at a fixed offset; Minecraft adds a border and moves the tooltip to keep
     * it on screen.
     */
    public void renderTooltip(Font font, List<FormattedCharSequence> lines, int x, int y) {
        int width = lines.stream().mapToInt(line -> font.width(line.text())).max().orElse(0);
        fill(x + 12, y - 12, x + 20 + width, y - 8 + lines.size() * 10, 0xF0100010);
        for (int i = 0; i < lines.size(); i++) drawString(font, lines.get(i), x + 16, y - 10 + i * 10, 0xFFFFFFFF, false);
    }

    public void save(Path file) throws IOException {
        ImageIO.write(image, "png", file.toFile());
    }
}
