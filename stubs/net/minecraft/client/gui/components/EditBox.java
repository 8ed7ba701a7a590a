// Stand-in for Minecraft's text field: typed text passes its filter and maximum length.
package net.minecraft.client.gui.components;

import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int textColor = 0xFFE0E0E0;
    private Predicate<String> filter = ignored -> true;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() { return value; }
    public void setTextColor(int color) { textColor = color; }
    public void setFilter(Predicate<String> filter) { this.filter = filter; }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) value = value.substring(0, length);
    }

    public void setValue(String text) {
        if (filter.test(text)) value = text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

    public void insertText(String text) {
        // Appends at the end and drops the whole insert when too long; Minecraft inserts at the
        // cursor and cuts the text to fit.
        String next = value + text;
        if (next.length() <= maxLength && filter.test(next)) value = next;
    }

    @Override
    public boolean charTyped(char character, int modifiers) {
        if (!active || !isFocused()) return false;
        // Any character is accepted; Minecraft first drops ones it disallows in chat, such as the
        // section sign.
        insertText(String.valueOf(character));
        return true;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(getX() - 1, getY() - 1, getX() + width + 1, getY() + height + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.fill(getX(), getY(), getX() + width, getY() + height, 0xFF000000);
        graphics.drawString(font, font.plainSubstrByWidth(value, width - 8), getX() + 4, getY() + (height - 8) / 2, active ? textColor : 0xFF707070, true);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {}
}
