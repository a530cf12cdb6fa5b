/* Stand-in for Mojang brigadier's CommandDispatcher (stubs/): registers literal trees, parses a command line
   against them (literals before arguments, backtracking over siblings, requires() checked) and runs the
   command of the node where the input ends. */
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();


    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = parse.getReader();
        if (reader.canRead()) {
            if (parse.getContext().getNodes().isEmpty()) throw CommandSyntaxException.at(reader, "Unknown command");
            if (parse.getExceptions().size() == 1) throw parse.getExceptions().values().iterator().next();
            throw CommandSyntaxException.at(reader, "Incorrect argument for command");
        }
        CommandContextBuilder<S> ctx = parse.getContext();
        if (ctx.getCommand() == null) throw CommandSyntaxException.at(reader, "Unknown or incomplete command");
        // Runs only the last node's command, and does not handle the redirects and forks that real
        // brigadier follows.
        return ctx.getCommand().run(ctx.build(reader.getString()));
    }

    public ParseResults<S> parse(String command, S source) {
        return parseNodes(root, new StringReader(command), new CommandContextBuilder<>(source));
    }

    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader original, CommandContextBuilder<S> contextSoFar) {
        S source = contextSoFar.getSource();
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        List<ParseResults<S>> potentials = new ArrayList<>();
        int cursor = original.getCursor();
        List<CommandNode<S>> order = new ArrayList<>();
        // Every literal is tried, then every argument, falling back to the next on failure, where
        // real brigadier tries only the literal named by the next word, and arguments only when no
        // literal matches.
        for (CommandNode<S> c : node.getChildren()) if (c instanceof LiteralCommandNode) order.add(c);
        for (CommandNode<S> c : node.getChildren()) if (!(c instanceof LiteralCommandNode)) order.add(c);
        for (CommandNode<S> child : order) {
            if (!child.canUse(source)) continue;
            CommandContextBuilder<S> context = contextSoFar.copy();
            StringReader reader = new StringReader(original);
            try {
                child.parse(reader, context);
                if (reader.canRead() && reader.peek() != ' ')
                    throw CommandSyntaxException.at(reader, "Expected whitespace to end one argument, but found trailing data");
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                continue;
            }
            context.withNode(child).withCommand(child.getCommand());
            if (reader.canRead(2)) {
                reader.skip();
                ParseResults<S> deeper = parseNodes(child, reader, context);
                // The first branch that reads to the end wins, where real brigadier gathers all
                // branches and ranks them.
                if (!deeper.getReader().canRead()) return deeper;
                potentials.add(deeper);
            } else {
                if (reader.canRead()) reader.skip();
                return new ParseResults<>(context, reader, Map.of());
            }
        }
        if (!potentials.isEmpty()) {
            ParseResults<S> best = potentials.get(0);
            for (ParseResults<S> p : potentials) if (p.getReader().getCursor() > best.getReader().getCursor()) best = p;
            return best;
        }
        StringReader at = new StringReader(original);
        at.setCursor(cursor);
        return new ParseResults<>(contextSoFar, at, errors);
    }
}
