// Stand-in for Minecraft 1.20.1's chat Component. Not the game's code.
package net.minecraft.network.chat;

public interface Component {
    /** A literal text. */
    static MutableComponent m_237113_(String text) { return new MutableComponent(text); }

    /** The plain text of this component and its parts. */
    String getString();

    /** The text with ANSI colours, as the stand-in console prints it. */
    String toAnsi(Style parent);
}
