// Stand-in for Brigadier's ParseResults: the parsed context, the input and the first parse error.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;

public class ParseResults<S> {
    private final CommandContext<S> context;
    private final StringReader reader;
    /**
     * Brigadier instead keeps a map of exceptions per node.
     */
    final String error;

    ParseResults(CommandContext<S> context, StringReader reader, String error) {
        this.context = context;
        this.reader = reader;
        this.error = error;
    }

    public CommandContext<S> getContext() { return context; }
    public StringReader getReader() { return reader; }
}
