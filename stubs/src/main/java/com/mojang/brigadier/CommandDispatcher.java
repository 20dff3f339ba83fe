// Stand-in for Mojang's brigadier CommandDispatcher: parses a typed line against the registered command
// trees (a literal that matches the next word is preferred over arguments) and runs the command found.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) { roots.add(command); }

    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> args = new HashMap<>();
        String[] error = {null};
        Command<S> command = parse(roots, new StringReader(input), args, error);
        if (command == null) throw new CommandSyntaxException(error[0] != null ? error[0] : "Unknown or incomplete command: " + input);
        return command.run(new CommandContext<>(source, args));
    }

    private Command<S> parse(List<ArgumentBuilder<S, ?>> nodes, StringReader reader, Map<String, Object> args, String[] error) {
        int start = reader.getCursor();
        String word = reader.readUnquotedString();
        reader.setCursor(start);
        List<ArgumentBuilder<S, ?>> candidates = new ArrayList<>();
        for (ArgumentBuilder<S, ?> n : nodes) if (n.getLiteral() != null && n.getLiteral().equals(word)) candidates.add(n);
        if (candidates.isEmpty()) for (ArgumentBuilder<S, ?> n : nodes) if (n.getLiteral() == null) candidates.add(n);
        // The first candidate that yields a command wins here, whereas brigadier parses every
        // candidate and keeps the best result.
        for (ArgumentBuilder<S, ?> node : candidates) {
            reader.setCursor(start);
            Map<String, Object> parsed = new HashMap<>(args);
            try {
                node.parse(reader, parsed);
            } catch (CommandSyntaxException e) {
                error[0] = e.getMessage();
                continue;
            }
            Command<S> found = null;
            if (!reader.canRead()) found = node.getCommand();
            else if (reader.peek() == ' ') {
                reader.skip();
                found = parse(node.getChildren(), reader, parsed, error);
            } else error[0] = "Expected whitespace to end one argument, but found trailing data";
            if (found != null) {
                args.clear();
                args.putAll(parsed);
                return found;
            }
        }
        reader.setCursor(start);
        return null;
    }
}
