// Stand-in for Brigadier's CommandDispatcher: a tree of literal nodes; execute() walks a typed
// line word by word and runs the deepest node's command.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.LiteralCommandNode;

public class CommandDispatcher<S> {
    private final LiteralCommandNode<S> root = new LiteralCommandNode<>("", null);

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        // Returns the root's child for that word, which is the node already registered when the
        // word existed and this one was merged into it; Brigadier returns the newly built node.
        return root.getChild(node.getLiteral());
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        LiteralCommandNode<S> node = root;
        int at = 0;
        for (String word : input.split(" ", -1)) {
            LiteralCommandNode<S> next = word.isEmpty() ? null : node.getChild(word);
            if (next == null) {
                throw new CommandSyntaxException("Unknown or incomplete command at position " + at
                        + ": " + input.substring(0, at) + "<--[HERE]");
            }
            node = next;
            at += word.length() + 1;
        }
        if (node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input + "<--[HERE]");
        }
        return node.getCommand().run(new CommandContext<>(source));
    }
}
