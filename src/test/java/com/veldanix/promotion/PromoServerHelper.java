package com.veldanix.promotion;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * Runs the ad server's stand-in, stubs/PromoServer.java, as a child process on a copy of the
 * folder named by the system property promo.www (default stubs/www), so that a test may change
 * what it serves. Test classes that talk to it extend this class.
 */
public class PromoServerHelper {

    /**
     * The server serves this copy, so tests can change files here without touching the source
     * folder.
     */
    static final Path SERVED = Paths.get("target", "www");
    private static Process server;

    @BeforeClass
    public static void start() throws Exception {
        reset();
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // The server's output goes to target/promo-server.log, which the failure message points
        // to.
        server = new ProcessBuilder(java, "stubs/PromoServer.java", SERVED.toString())
                .redirectErrorStream(true).redirectOutput(new File("target/promo-server.log")).start();
        long deadline = System.currentTimeMillis() + 60000;
        while (true) {
            // Polls every 100 ms until port 80 accepts a connection. Fails after 60 seconds, or
            // sooner when the process has exited.
            try (Socket ignored = new Socket("www.promo-host.example", 80)) {
                return;
            } catch (IOException e) {
                if (!server.isAlive() || System.currentTimeMillis() > deadline)
                    throw new IllegalStateException("PromoServer did not start: see target/promo-server.log");
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stop() throws InterruptedException {
        server.destroy();
        server.waitFor();
    }

    /**
     * Makes the served copy the same as the folder again.
     */
    public static void reset() throws IOException {
        Path www = Paths.get(System.getProperty("promo.www", "stubs/www"));
        if (Files.exists(SERVED)) {
            try (Stream<Path> files = Files.walk(SERVED)) {
                // Reverse order deletes files before their folders, because a folder must be empty
                // before it can be deleted.
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        try (Stream<Path> files = Files.walk(www)) {
            // The walk lists each folder before its contents, and copying a folder creates it
            // empty. The folders therefore exist before their files are copied, starting with
            // SERVED itself.
            for (Path file : (Iterable<Path>) files::iterator)
                Files.copy(file, SERVED.resolve(www.relativize(file).toString()));
        }
    }

    public static Path served(String path) {
        return SERVED.resolve(path);
    }

    /**
     * Runs the main looper until done is true, while the downloads run in the background.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // Each pass sleeps 20 ms for the background threads, then runs whatever they posted to the
        // main looper.
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline)
                throw new AssertionError("Timed out waiting");
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
