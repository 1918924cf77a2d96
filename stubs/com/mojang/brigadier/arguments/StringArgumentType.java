// Stand-in for Brigadier's StringArgumentType: word() takes one unquoted word.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

public class StringArgumentType implements ArgumentType<String> {
    public static StringArgumentType word() { return new StringArgumentType(); }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(String word) {
        // Throws on any other character, where Brigadier stops reading there.
        if (!word.matches("[0-9A-Za-z_\\-.+]+")) throw new IllegalArgumentException("Invalid unquoted string: " + word);
        return word;
    }
}
