/*
 * Wraps a MinecraftServer whose output goes to an in-memory buffer, so tests can send console
 * lines and read back only what those lines printed, with colour codes removed.
 */
package com.garvomex.safelogin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

/**
 * Drives the stand-in server with console lines, as the README's start does, and keeps what it
 * printed without colours.
 */
public class TestServer {
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    public final MinecraftServer server;
    public final Path dir;

    public TestServer(Path dir) {
        this.dir = dir;
        // Autoflush is on, so each printed line lands in the buffer before run reads it.
        this.server = new MinecraftServer(dir, new PrintStream(printed, true, StandardCharsets.UTF_8));
    }

    /** Starts a server in dir, with these lines written to its config file first. */
    public static TestServer start(Path dir, String... configLines) throws IOException {
        // Without lines no file is written, and the server writes its defaults.
        if (configLines.length > 0) {
            Files.createDirectories(dir.resolve("config"));
            Files.writeString(dir.resolve("config/safe_login-common.toml"), String.join("\n", configLines));
        }
        TestServer test = new TestServer(dir);
        test.server.start();
        return test;
    }

    /** Runs the lines and returns what they printed. */
    public String run(String... lines) {
        // Remembers the buffer size so the returned text starts after earlier runs' output.
        int from = printed.size();
        for (String line : lines) server.console(line);
        byte[] all = printed.toByteArray();
        // The pattern removes ANSI colour sequences such as ESC[31m or ESC[0m.
        return new String(all, from, all.length - from, StandardCharsets.UTF_8).replaceAll("\u001b\\[[0-9;]*m", "");
    }
}
