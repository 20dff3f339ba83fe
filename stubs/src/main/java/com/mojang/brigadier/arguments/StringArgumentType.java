// Stand-in for Mojang's brigadier StringArgumentType: a word, or a possibly quoted string.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class StringArgumentType implements ArgumentType<String> {
    private final int kind;

    private StringArgumentType(int kind) { this.kind = kind; }

    public static StringArgumentType word() { return new StringArgumentType(0); }
    public static StringArgumentType string() { return new StringArgumentType(1); }

    public static String getString(CommandContext<?> context, String name) { return context.getArgument(name, String.class); }

    @Override public String parse(StringReader reader) throws CommandSyntaxException {
        String s = kind == 0 ? reader.readUnquotedString() : reader.readString();
        // An empty result throws here, whereas brigadier's StringArgumentType returns the empty
        // string.
        if (s.isEmpty()) throw new CommandSyntaxException("Expected a word");
        return s;
    }
}
