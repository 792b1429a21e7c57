/*
 * Command callback that runs with its invocation context and returns an int result.
 */
package dev.brinonix.cyancore.api.command;

@FunctionalInterface
public interface CyanCommand {
    int run(CyanCommandContext context);
}
