// The start of the stand-in server (see MinecraftServer): starts it in the current folder and runs
// console lines from standard input until "stop" or the end of the input.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

/**
 * Arguments are ignored here; the game's Main parses options such as nogui and requires an
 * accepted eula.txt.
 */
public class Main {
    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        MinecraftServer server = new MinecraftServer(Path.of("").toAbsolutePath(), out);
        try {
            server.start();
        } catch (RuntimeException e) {
            out.println("The server did not start: " + e);
            System.exit(1);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!server.console(line)) return;
        }
        server.console("stop");
    }
}
