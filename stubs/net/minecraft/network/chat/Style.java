// Stand-in for Minecraft 1.20.1's Style: colour, bold, click and hover; unset values come from the
// parent component. Not the game's code.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public class Style {
    public static final Style EMPTY = new Style(null, null, null, null);

    private final ChatFormatting color;
    private final Boolean bold;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;

    private Style(ChatFormatting color, Boolean bold, ClickEvent clickEvent, HoverEvent hoverEvent) {
        this.color = color;
        this.bold = bold;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
    }

    /** BOLD sets bold; any other format sets the colour. */
    public Style m_131140_(ChatFormatting format) {
        if (format == ChatFormatting.BOLD) return m_131136_(true);
        return new Style(format, bold, clickEvent, hoverEvent);
    }

    public Style m_131136_(Boolean bold) { return new Style(color, bold, clickEvent, hoverEvent); }
    public Style m_131142_(ClickEvent clickEvent) { return new Style(color, bold, clickEvent, hoverEvent); }
    public Style m_131144_(HoverEvent hoverEvent) { return new Style(color, bold, clickEvent, hoverEvent); }

    Style inherit(Style parent) {
        return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold,
                clickEvent != null ? clickEvent : parent.clickEvent, hoverEvent != null ? hoverEvent : parent.hoverEvent);
    }

    String ansi() {
        return "\u001b[0m" + (Boolean.TRUE.equals(bold) ? ChatFormatting.BOLD.ansi : "") + (color != null ? color.ansi : "");
    }
}
