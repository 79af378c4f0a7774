package es.lorrarex;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the stand-in server (stubs/server/MappServer) in its own process for the tests of this
 * JVM, and reads what it prints: the SMS it "sends" and what it stores.
 */
public final class MappServerProcess {

    private static final List<String> lines = new ArrayList<>();
    private static Process process;

    public static synchronized void start() throws Exception {
        if (process != null) {
            return;
        }
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        // a copy of the data files, which a test may change
        Path data = Paths.get("target", "stub-server", "data");
        for (String kind : new String[] { "faq", "tos" }) {
            Files.createDirectories(data.resolve(kind));
            try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get("stubs", "server", "data", kind))) {
                for (Path file : files) {
                    Files.copy(file, data.resolve(kind).resolve(file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        process = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Ddata=" + data, "-cp", classPath, "MappServer", "target/stub-server/server.p12")
                .redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            process.destroy();
            try {
                process.waitFor(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        }));
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    synchronized (lines) {
                        lines.add(line);
                        lines.notifyAll();
                    }
                }
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        if (waitFor("Listening") == null) {
            throw new IllegalStateException("The stand-in server did not start: " + lines);
        }
    }

    /**
     * The data file the server serves for /api/{kind}/{id}.
     */
    public static Path dataFile(String kind, String name) {
        return Paths.get("target", "stub-server", "data", kind, name);
    }

    /**
     * The text of the last SMS the server sent to the number (without '+').
     */
    public static String sms(String number) throws InterruptedException {
        String line = waitFor("SMS " + number + " ");
        return line != null ? line.substring(("SMS " + number + " ").length()) : null;
    }

    /**
     * The JSON the server stored last under a path starting with the prefix, e.g. "/mapp/feedback".
     */
    public static String stored(String pathPrefix) throws InterruptedException {
        String line = waitFor("STORED " + pathPrefix);
        return line != null ? line.substring(line.indexOf(' ', "STORED ".length()) + 1) : null;
    }

    /**
     * How many lines starting with the prefix the server printed so far, without waiting.
     */
    public static int count(String prefix) {
        synchronized (lines) {
            int count = 0;
            for (String line : lines) {
                if (line.startsWith(prefix)) {
                    count++;
                }
            }
            return count;
        }
    }

    /**
     * Forgets what was printed so far, so that the next wait sees only new lines.
     */
    public static void clear() {
        synchronized (lines) {
            lines.clear();
        }
    }

    private static String waitFor(String prefix) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        synchronized (lines) {
            while (true) {
                for (int i = lines.size() - 1; i >= 0; i--) {
                    if (lines.get(i).startsWith(prefix)) {
                        return lines.get(i);
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                lines.wait(left);
            }
        }
    }

    private MappServerProcess() { }
}
