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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Runs the stand-in server (stubs/server/MappServer) in its own process for the tests of this
 * JVM, and reads what it prints: the SMS it "sends" and what it stores.
 */
public final class MappServerProcess {

    private static final List<String> lines = new ArrayList<>();
    /** Per number, how many lines had been printed up to the SMS last returned for it. */
    private static final Map<String, Integer> smsRead = new HashMap<>();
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
     * The text of the SMS the server sent to the number (without '+') after the one this last
     * returned for it: a validation's reply can arrive before its SMS line is read, and an older
     * SMS holds a code already used.
     */
    public static String sms(String number) throws InterruptedException {
        synchronized (lines) {
            int i = waitFor("SMS " + number + " ", smsRead.getOrDefault(number, 0));
            if (i < 0) {
                return null;
            }
            smsRead.put(number, i + 1);
            return lines.get(i).substring(("SMS " + number + " ").length());
        }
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
            smsRead.clear();
        }
    }

    private static String waitFor(String prefix) throws InterruptedException {
        synchronized (lines) {
            int i = waitFor(prefix, 0);
            return i < 0 ? null : lines.get(i);
        }
    }

    /** The index of the last line from the index on that starts with the prefix; -1 after 20 s. */
    private static int waitFor(String prefix, int from) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        synchronized (lines) {
            while (true) {
                for (int i = lines.size() - 1; i >= from; i--) {
                    if (lines.get(i).startsWith(prefix)) {
                        return i;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return -1;
                }
                lines.wait(left);
            }
        }
    }

    private MappServerProcess() { }
}
