// Part of the Minecraft server stand-in (stubs/): only what the plug-in calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;

/** A root configuration section that can be written to and read from text (files are UTF-8). */
public abstract class FileConfiguration extends MemorySection {
    /** Writes {@link #saveToString()} to the file, making its folders first. */
    public void save(File file) throws IOException {
        Path target = file.toPath().toAbsolutePath();
        Files.createDirectories(target.getParent());
        Files.writeString(target, saveToString());
    }

    public abstract String saveToString();

    public abstract void loadFromString(String contents) throws InvalidConfigurationException;
}
