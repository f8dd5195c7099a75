/*
 * Tests the updater end to end by launching it as a separate JVM and checking its merged console
 * output and the files it leaves behind. Before each test, a local HTTP server on a free port
 * serves a version number and an archive, and a config file pointing at that server is written
 * into a fresh working folder. Each test then calls run with a command and a current version,
 * optionally after changing the served contexts, the config or the folder contents, and asserts on
 * the returned text and files. The server is stopped after each test.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the updater as the parent application does: its own JVM, in a working folder
 * with its own updateConfig.json, against an update server on localhost.
 */
public class LoaderTest {

    /**
     * Arbitrary archive content, compared byte for byte with what the updater saves.
     */
    private static final byte[] ARCHIVE = {'P', 'K', 3, 4, 1, 2, 3};

    @TempDir
    Path root;

    private Path dir;

    private HttpServer server;

    @BeforeEach
    void startServer() throws Exception {
        // The working folder sits one level below the temp root so that out.txt, written to the
        // root, never shows up when a test lists this folder.
        dir = Files.createDirectory(root.resolve("work"));
        // Port 0 lets the system pick a free port; url() reads back the actual one.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        serve("/version.txt", "101\n".getBytes());
        serve("/update101.zip", ARCHIVE);
        server.start();
        // The config uses the :version placeholder in both the URI and the name, so for served
        // version 101 the updater requests /update101.zip and saves update101.zip.
        config("{\"get_version_url\": \"" + url("version.txt") + "\","
                + " \"get_update_uri\": \"" + url("update:version.zip") + "\","
                + " \"update_name\": \"update:version.zip\","
                + " \"run_script_before_update\": [\"sh log.sh before :parent_pid :version\"],"
                + " \"run_update_command\": \"sh log.sh update :update_name\","
                + " \"run_script_after_update\": [\"sh log.sh after :version\"]}");
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    @Test
    void downloadSavesNewerVersion() throws Exception {
        // The current version 100 is below the served 101, so the archive is fetched.
        String out = run("download", "100");
        assertTrue(out.contains("saved as: update101.zip"), out);
        assertArrayEquals(ARCHIVE, Files.readAllBytes(dir.resolve("update101.zip")));
    }

    @Test
    void downloadSkipsLatestAndExistingArchive() throws Exception {
        String out = run("download", "101");
        assertTrue(out.contains("Version: 101 is latest."), out);
        assertFalse(Files.exists(dir.resolve("update101.zip")));

        // A one-byte file stands in for an already downloaded archive; the assertion below proves
        // it was not overwritten.
        Files.write(dir.resolve("update101.zip"), new byte[] {1});
        out = run("download", "100");
        assertTrue(out.contains("Update already exists for version: 101"), out);
        assertArrayEquals(new byte[] {1}, Files.readAllBytes(dir.resolve("update101.zip")));
    }

    @Test
    void downloadReportsServerErrors() throws Exception {
        server.removeContext("/update101.zip");
        assertTrue(run("download", "100").contains("Error while downloading"));
        assertFalse(Files.exists(dir.resolve("update101.zip")));

        server.createContext("/update101.zip", exchange -> {
            // Declares a 1000-byte body but sends only the 7 archive bytes before closing, so the
            // client sees a truncated download and must not keep a partial file.
            exchange.sendResponseHeaders(200, 1000);
            exchange.getResponseBody().write(ARCHIVE);
            exchange.getResponseBody().flush();
            exchange.getResponseBody().close();
        });
        assertTrue(run("download", "100").contains("Error while downloading"));
        assertFalse(Files.exists(dir.resolve("update101.zip")));

        // With the server gone, the connection itself fails, which is reported differently from an
        // HTTP or transfer error.
        server.stop(0);
        assertTrue(run("download", "100").contains("Server is not available"));
    }

    @Test
    void runAppliesHighestArchiveInOrder() throws Exception {
        for (String name : new String[] {"update098.zip", "update102.zip", "update100.zip"}) {
            Files.write(dir.resolve(name), ARCHIVE);
        }
        // Each command in the config runs this script, which appends its arguments to order.txt,
        // so the file records which steps ran, in what order and with which substitutions.
        Files.writeString(dir.resolve("log.sh"), "echo \"$@\" >> order.txt\n");
        run("run", "100");
        // Of 098, 102 and 100, the highest, 102, is chosen. :parent_pid becomes 7 from the -pid
        // argument and :update_name becomes update102.zip.
        assertEquals(List.of("before 7 102", "update update102.zip", "after 102"),
                Files.readAllLines(dir.resolve("order.txt")));
    }

    @Test
    void runWithoutArchiveLogsError() throws Exception {
        String out = run("run", "100");
        assertTrue(out.contains("ERROR: file with update can't be found"), out);
    }

    @Test
    void configErrorsAreLogged() throws Exception {
        config("{ not json");
        assertTrue(run("none", "100").contains("ERROR: Error: Config file can't be parsed!"));
        Files.delete(dir.resolve("updateConfig.json"));
        assertTrue(run("none", "100").contains("ERROR: Error: Config file not found!"));
    }

    @Test
    void unknownCommandQuitsDoingNothing() throws Exception {
        String out = run("none", "100");
        // An unknown command produces exactly one output line and no download.
        assertEquals(1, out.lines().count(), out);
        assertFalse(Files.exists(dir.resolve("update101.zip")));
    }

    @Test
    void logIsSavedIntoLogsFolderOnlyWhenItExists() throws Exception {
        run("download", "101");
        try (var files = Files.list(dir)) {
            assertTrue(files.noneMatch(path -> path.getFileName().toString().contains("LOADER_LOG_")));
        }

        Files.createDirectory(dir.resolve("logs"));
        String out = run("download", "101");
        File[] logs = dir.resolve("logs").toFile().listFiles();
        assertEquals(1, logs.length);
        assertTrue(logs[0].getName().matches("LOADER_LOG_[0-9._-]+\\.txt"), logs[0].getName());
        // The log file holds exactly the same lines as the console output.
        assertEquals(out.lines().toList(), Files.readAllLines(logs[0].toPath()));
    }

    private void serve(String path, byte[] body) {
        server.createContext(path, exchange -> {
            // The exact body length is sent as Content-Length, unlike the truncating handler in
            // the error test.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    private String url(String file) {
        return "http://localhost:" + server.getAddress().getPort() + "/" + file;
    }

    private void config(String json) throws Exception {
        Files.writeString(dir.resolve("updateConfig.json"), json);
    }

    private String run(String cmd, String version) throws Exception {
        List<String> modules = new ArrayList<>();
        List<String> classes = new ArrayList<>();
        // JavaFX jars go on the module path, and the other class path entries go on the plain
        // class path.
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            (new File(entry).getName().startsWith("javafx-") ? modules : classes).add(entry);
        }
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "--module-path", String.join(File.pathSeparator, modules),
                "--add-modules", "javafx.controls,javafx.fxml",
                "-cp", String.join(File.pathSeparator, classes),
                "main.Loader", "-pid:7", "-cmd:" + cmd, "-ver:" + version)
                .directory(dir.toFile())
                .redirectErrorStream(true)
                .redirectOutput(root.resolve("out.txt").toFile())
                .start();
        // waitFor returns false if the process is still running after 60 seconds, which fails the
        // test instead of blocking it.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), "the updater did not quit");
        return Files.readString(root.resolve("out.txt"));
    }
}
