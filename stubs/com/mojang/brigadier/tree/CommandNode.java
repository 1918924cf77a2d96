// Stand-in for Brigadier's command tree node: a literal (no argument type) or an argument node.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

public class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private Predicate<S> requirement = s -> true;
    private Command<S> command;

    public CommandNode(String name, ArgumentType<?> type) {
        this.name = name;
        this.type = type;
    }

    public String getName() { return name; }
    public Collection<CommandNode<S>> getChildren() { return children.values(); }
    public Command<S> getCommand() { return command; }
    public void setCommand(Command<S> command) { this.command = command; }
    public void setRequirement(Predicate<S> requirement) { this.requirement = requirement; }
    public boolean canUse(S source) { return requirement.test(source); }
    /**
     * A child with an existing name replaces the old one; Brigadier's addChild merges their
     * commands and children instead.
     */
    public void addChild(CommandNode<S> node) { children.put(node.name, node); }

    /** A literal matches its own name; an argument stores the parsed value or throws IllegalArgumentException. */
    public boolean parse(String word, CommandContext<S> context) {
        if (type == null) return name.equals(word);
        context.putArgument(name, type.parse(word));
        return true;
    }
}
