// Stand-in for Minecraft 1.20.1's ChatFormatting: the formats the mod uses, each with the ANSI escape
// that the stand-in console prints for it. Not the game's code.
package net.minecraft;

public enum ChatFormatting {
    RED("91"), DARK_BLUE("34"), GREEN("92"), GOLD("33"), LIGHT_PURPLE("95"), YELLOW("93"),
    AQUA("96"), WHITE("97"), GRAY("37"), DARK_GRAY("90"), BOLD("1");

    public final String ansi;

    ChatFormatting(String code) { this.ansi = "\u001b[" + code + "m"; }

    /** The format's name, as the game prints it. */
    public String m_126666_() { return name().toLowerCase(); }
}
