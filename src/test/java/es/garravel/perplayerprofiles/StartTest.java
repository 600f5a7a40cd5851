package es.garravel.perplayerprofiles;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class StartTest extends ServerTestBase {
    @Test
    void enablesWritesItsFilesAndAnswersProfiles() {
        assertTrue(server.output().contains("[INFO] [PerPlayerProfiles] Enabling PerPlayerProfiles"));
        assertTrue(dataFile("config.yml").isFile());
        assertTrue(dataFile("lang/fr.yml").isFile());
        List<String> out = run("join Steve", "cmd Steve /profiles list");
        assertTrue(out.contains("[Steve] Steve joined the game"), out.toString());
        assertTrue(out.contains("[Steve] [Profiles] Your profiles: *Steve"), out.toString());
        assertTrue(dataFile("accounts/" + player("Steve").getUniqueId() + ".yml").isFile());
    }
}
