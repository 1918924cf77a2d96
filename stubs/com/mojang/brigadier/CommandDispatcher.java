// Stand-in for Brigadier's CommandDispatcher: registers literal trees, parses a command line word by
// word against them (requirements included) and runs the command found. Not the library's code.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.tree.CommandNode;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public CommandNode<S> getRoot() { return root; }

    public ParseResults<S> parse(String command, S source) {
        CommandContext<S> context = new CommandContext<>(source);
        CommandNode<S> node = root;
        // Splits on spaces only, whereas Brigadier's reader also handles quoted strings.
        for (String word : command.trim().split(" +")) {
            CommandNode<S> next = null;
            String error = "Unknown or incomplete command: " + command;
            for (CommandNode<S> child : node.getChildren()) {
                if (!child.canUse(source)) continue;
                try {
                    if (child.parse(word, context)) {
                        next = child;
                        break;
                    }
                } catch (IllegalArgumentException e) {
                    error = e.getMessage();
                }
            }
            if (next == null) return new ParseResults<>(context, new StringReader(command), error);
            node = next;
        }
        context.setCommand(node.getCommand());
        String error = node.getCommand() == null ? "Unknown or incomplete command: " + command : null;
        return new ParseResults<>(context, new StringReader(command), error);
    }

    /** Throws IllegalArgumentException with the parse error when the input names no complete command. */
    public int execute(ParseResults<S> parse) {
        // Brigadier throws CommandSyntaxException here, not IllegalArgumentException.
        if (parse.error != null) throw new IllegalArgumentException(parse.error);
        return parse.getContext().getCommand().run(parse.getContext());
    }
}
