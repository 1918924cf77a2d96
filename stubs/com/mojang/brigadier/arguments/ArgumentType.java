// Stand-in for Brigadier's ArgumentType: parses one word or throws IllegalArgumentException.
package com.mojang.brigadier.arguments;

public interface ArgumentType<T> {
    /**
     * Brigadier's parse takes a StringReader and throws CommandSyntaxException.
     */
    T parse(String word);
}
