/*
 * Replacement for RootTools' Command (see RootTools.java): the lines of one shell command, whose
 * output comes back line by line.
 */
package com.stericson.RootTools.execution;

public abstract class Command {
    private final int id;
    private final String[] command;
    private boolean finished;
    private int exitCode = -1;

    public Command(int id, String... command) {
        this.id = id;
        this.command = command;
    }

    public abstract void output(int id, String line);

    public int getId() {
        return id;
    }

    public String getCommand() {
        return String.join("\n", command);
    }

    public int exitCode() {
        return exitCode;
    }

    synchronized void finish(int code) {
        exitCode = code;
        finished = true;
        notifyAll();
    }

    public synchronized void waitForFinish() throws InterruptedException {
        while (!finished)
            wait();
    }

    /** Waits at most timeout milliseconds. */
    public synchronized void waitForFinish(int timeout) throws InterruptedException {
        long end = System.currentTimeMillis() + timeout;
        while (!finished && System.currentTimeMillis() < end)
            wait(Math.max(1, end - System.currentTimeMillis()));
    }
}
