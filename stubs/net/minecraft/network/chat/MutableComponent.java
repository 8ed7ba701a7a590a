// Stand-in for Minecraft's concrete component. A translation fills %s and %1$s with its
// arguments, components among them resolved in turn; a missing key shows itself.
package net.minecraft.network.chat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.locale.Language;

/**
 * Renders literal text or a translation, and carries no style or appended siblings, both of which
 * Minecraft's MutableComponent has.
 */
public final class MutableComponent implements Component {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([s%])");
    private final String text;
    private final Object[] arguments;
    private final boolean translatable;

    MutableComponent(String text, Object[] arguments, boolean translatable) {
        this.text = text;
        this.arguments = arguments;
        this.translatable = translatable;
    }

    @Override
    public String getString() {
        if (!translatable) return text;
        Matcher matcher = FORMAT.matcher(Language.getInstance().getOrDefault(text));
        StringBuilder result = new StringBuilder();
        int next = 0;
        while (matcher.find()) {
            String value = "%";
            if (matcher.group(2).equals("s")) {
                int index = matcher.group(1) == null ? next++ : Integer.parseInt(matcher.group(1)) - 1;
                Object argument = index < arguments.length ? arguments[index] : "";
                value = argument instanceof Component component ? component.getString() : String.valueOf(argument);
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(value));
        }
        return matcher.appendTail(result).toString();
    }
}
