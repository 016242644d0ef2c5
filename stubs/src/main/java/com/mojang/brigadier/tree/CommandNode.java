// Stand-in for Brigadier's command tree node: literal or argument, with children, requirement and
// command; parse() walks the input, literals before arguments (OPKONTOR test host; a small working replacement).
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type;
    private final Command<S> command;
    private final Predicate<S> requirement;
    private final List<CommandNode<S>> children = new ArrayList<>();

    public CommandNode(String name, ArgumentType<?> type, Command<S> command, Predicate<S> requirement) {
        this.name = name;
        this.type = type;
        this.command = command;
        this.requirement = requirement;
    }

    public String getName() {
        return name;
    }

    public CommandNode<S> getChild(String name) {
        return children.stream().filter(c -> c.name.equals(name)).findFirst().orElse(null);
    }

    /**
     * Appends even if a child of that name exists; Brigadier merges the new node into the existing
     * one.
     */
    public void addChild(CommandNode<S> child) {
        children.add(child);
    }

    /** Finds the command for the remaining input below this node, or null if nothing matches. */
    public CommandContext<S> parse(S source, String remaining, Map<String, Object> arguments, Command<S>[] found) {
        if (remaining.isEmpty()) {
            found[0] = command;
            return command == null ? null : new CommandContext<>(source, arguments);
        }
        // A literal that matched but led nowhere falls back to the argument children; Brigadier
        // tries only that literal.
        for (boolean literals : new boolean[] {true, false}) {
            for (CommandNode<S> child : children) {
                if ((child.type == null) != literals || !child.requirement.test(source)) {
                    continue;
                }
                Map<String, Object> args = new HashMap<>(arguments);
                String rest;
                if (child.type == null) {
                    if (!(remaining.equals(child.name) || remaining.startsWith(child.name + " "))) {
                        continue;
                    }
                    // stripLeading allows several spaces between words; Brigadier needs exactly
                    // one.
                    rest = remaining.substring(child.name.length()).stripLeading();
                } else {
                    Object[] parsed = child.type.parse(remaining);
                    if (parsed == null) {
                        continue;
                    }
                    args.put(child.name, parsed[0]);
                    rest = (String) parsed[1];
                }
                CommandContext<S> context = child.parse(source, rest, args, found);
                if (context != null) {
                    return context;
                }
            }
        }
        return null;
    }
}
