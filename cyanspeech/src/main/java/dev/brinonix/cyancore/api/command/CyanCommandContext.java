/*
 * Supplies the input string of one command invocation to a CyanCommand.
 */
package dev.brinonix.cyancore.api.command;

public interface CyanCommandContext {
    String input();
}
