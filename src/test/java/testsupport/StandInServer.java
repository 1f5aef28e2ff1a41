package testsupport;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts a stand-in server from stubs/server as its own process (`java stubs/server/NAME.java ARGS`),
 * once per JVM, waits until it listens on 127.0.0.1 and stops it when the JVM exits. Its output goes
 * to target/NAME.log.
 */
public final class StandInServer {

    private StandInServer() {
    }

    /**
     * Returns the port NAME listens on. Port 0 picks a free port; each argument "{port}" is replaced
     * by the port.
     */
    public static synchronized int start(String name, int port, String... args) throws IOException, InterruptedException {
        // A system property, not a static field: Robolectric may load this class more than once.
        String started = System.getProperty("standin." + name);
        if (started != null) {
            return Integer.parseInt(started);
        }
        if (port == 0) {
            try (ServerSocket free = new ServerSocket(0)) {
                port = free.getLocalPort();
            }
        }
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/server/" + name + ".java"));
        for (String arg : args) {
            command.add(arg.replace("{port}", String.valueOf(port)));
        }
        File log = new File("target/" + name + ".log");
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        long deadline = System.currentTimeMillis() + 60_000;
        while (true) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                break;
            } catch (IOException notYet) {
                if (!process.isAlive() || System.currentTimeMillis() > deadline) {
                    process.destroy();
                    throw new IllegalStateException(name + " did not start; see " + log);
                }
                Thread.sleep(100);
            }
        }
        System.setProperty("standin." + name, String.valueOf(port));
        return port;
    }
}
