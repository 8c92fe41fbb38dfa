/*
 * Replacement for RootTools' Shell (see RootTools.java): each command added runs in its own `su` or
 * `sh` process, with standard error merged into the output, on a thread of its own.
 */
package com.stericson.RootTools.execution;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class Shell {
    private final String program;

    private Shell(String program) {
        this.program = program;
    }

    public static Shell startRootShell() throws IOException {
        // No process starts here, so a missing or refused su shows only once a command is added,
        // while RootTools starts su at once and throws when root is denied.
        return new Shell("su");
    }

    public static Shell startShell() throws IOException {
        return new Shell("sh");
    }

    public Command add(final Command command) throws IOException {
        final Process process = new ProcessBuilder(program, "-c", command.getCommand()).redirectErrorStream(true).start();
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                int code = -1;
                try {
                    BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String line;
                    while ((line = br.readLine()) != null)
                        command.output(command.getId(), line);
                    code = process.waitFor();
                } catch (Exception e) {
                    command.output(command.getId(), e.getMessage());
                }
                command.finish(code);
            }
        });
        reader.setDaemon(true);
        reader.start();
        return command;
    }
}
