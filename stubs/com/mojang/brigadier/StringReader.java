// Stand-in for Brigadier's StringReader: only the whole input, which CommandHandler reads.
package com.mojang.brigadier;

/**
 * Keeps no cursor, unlike Brigadier's reader.
 */
public class StringReader {
    private final String string;

    public StringReader(String string) { this.string = string; }

    public String getString() { return string; }
}
