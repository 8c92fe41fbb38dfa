/*
 * Replacement for RootTools' CommandCapture (see RootTools.java): a Command that keeps its output,
 * which toString returns.
 */
package com.stericson.RootTools.execution;

public class CommandCapture extends Command {
    private final StringBuilder sb = new StringBuilder();

    public CommandCapture(int id, String... command) {
        super(id, command);
    }

    @Override
    public void output(int id, String line) {
        sb.append(line).append('\n');
    }

    @Override
    public String toString() {
        return sb.toString();
    }
}
