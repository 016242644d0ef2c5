// Stand-in for Brigadier's dispatcher: registers literal trees and runs the command a line selects
// (OPKONTOR test host; a small working replacement).
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.HashMap;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, source -> true);

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public CommandNode<S> getRoot() {
        return root;
    }

    @SuppressWarnings("unchecked")
    public int execute(String input, S source) throws CommandSyntaxException {
        Command<S>[] found = new Command[1];
        // Input is stripped of surrounding whitespace first; Brigadier's dispatcher parses the
        // string as given.
        CommandContext<S> context = root.parse(source, input.strip(), new HashMap<>(), found);
        if (context == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return found[0].run(context);
    }
}
