// Stand-in for Brigadier's CommandSyntaxException: a line that does not parse to a runnable command.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    /**
     * Takes the finished text, while Brigadier builds it from an exception type and a message.
     */
    public CommandSyntaxException(String message) {
        super(message);
    }
}
