package es.garravel.perplayerprofiles;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;
import standin.StandInPlayer;

/**
 * Starts the stand-in server on a temporary folder with the plug-in loaded from the class path,
 * as a server loads it from its jar.
 */
abstract class ServerTestBase {
    @TempDir
    Path folder;
    StandInServer server;

    @BeforeEach
    void startServer() throws Exception {
        start();
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    /**
     * Starts (again, after a stop) on the same folder, so files written between runs are read.
     */
    void start() throws Exception {
        server = new StandInServer(folder.toFile(), false);
        ClassLoader loader = getClass().getClassLoader();
        server.loadPlugin(loader, loader.getResource("plugin.yml"));
        server.enablePlugins();
    }

    void restart() throws Exception {
        server.stop();
        start();
    }

    /**
     * Runs the console lines, a tick after each, and returns what they printed.
     */
    List<String> run(String... lines) {
        int from = server.output().size();
        server.run(lines);
        List<String> output = server.output();
        return output.subList(from, output.size());
    }

    /**
     * Runs ticks and returns what they printed.
     */
    List<String> ticks(int count) {
        int from = server.output().size();
        server.ticks(count);
        List<String> output = server.output();
        return output.subList(from, output.size());
    }

    StandInPlayer player(String name) {
        return server.player(name);
    }

    File dataFile(String path) {
        return folder.resolve("plugins/PerPlayerProfiles").resolve(path).toFile();
    }

    YamlConfiguration account(String playerName) {
        return YamlConfiguration.loadConfiguration(dataFile("accounts/" + player(playerName).getUniqueId() + ".yml"));
    }

    /**
     * Sets config.yml values and restarts, so the plug-in reads them.
     */
    void configure(Object... pathsAndValues) throws Exception {
        File file = dataFile("config.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        for (int i = 0; i + 1 < pathsAndValues.length; i += 2) {
            config.set((String) pathsAndValues[i], pathsAndValues[i + 1]);
        }
        config.save(file);
        restart();
    }

    /**
     * Asserts that each line was printed.
     */
    static void has(List<String> out, String... lines) {
        for (String line : lines) {
            assertTrue(out.contains(line), line + " missing from " + out);
        }
    }

    static String read(File file) throws IOException {
        return Files.readString(file.toPath());
    }
}
