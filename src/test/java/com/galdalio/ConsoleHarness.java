package com.galdalio;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import standin.StandInServer;

/**
 * Drives the plug-in through the stand-in server's console (line syntax: README) in a data
 * folder of the test's choosing, usually a JUnit {@code @TempDir}.
 */
public final class ConsoleHarness implements AutoCloseable {

    private final Path dataFolder;
    /**
     * One buffer lasts for the harness's life, and each boot writes into it again. So transcript()
     * spans restarts, and tests can read start-up logs of earlier runs.
     */
    private final ByteArrayOutputStream transcript = new ByteArrayOutputStream();
    private StandInServer server;

    /** Starts a server with the plug-in enabled. */
    public ConsoleHarness(Path dataFolder) {
        this.dataFolder = dataFolder;
        boot();
    }

    /** Runs the lines in order (each followed by one tick) and returns what they printed. */
    public String run(String... lines) {
        StringBuilder printed = new StringBuilder();
        for (String line : lines) {
            // Outputs are joined in line order; the result holds only these lines' output.
            printed.append(server.line(line));
        }
        return printed.toString();
    }

    /** Stops the server, so the plug-in saves, and starts a new one on the same folder. */
    public void restart() {
        // Stop comes first, so the files are saved before the new server reads the same folder.
        server.stop();
        boot();
    }

    /** Everything printed so far: start-up log, echoed lines ("> ...") and their output. */
    public String transcript() {
        return transcript.toString(StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        server.stop();
    }

    private void boot() {
        // Auto-flush puts each line in the buffer before transcript() reads it.
        server = StandInServer.start(dataFolder, new PrintStream(transcript, true, StandardCharsets.UTF_8));
    }
}
