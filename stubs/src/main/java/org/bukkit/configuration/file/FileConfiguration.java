// Part of the Minecraft server stand-in (stubs/): only what the plug-in calls.
package org.bukkit.configuration.file;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;

/** A root configuration section that can be written to and read from text (files are UTF-8). */
public abstract class FileConfiguration extends MemorySection {
    public FileConfiguration() {
        super();
    }

    /** Writes {@link #saveToString()} to {@code file}, creating its parent directories first. */
    public void save(File file) throws IOException {
        if (file == null) {
            throw new IllegalArgumentException("File cannot be null");
        }
        File parentDirectory = file.getAbsoluteFile().getParentFile();
        if (parentDirectory != null) {
            Files.createDirectories(parentDirectory.toPath());
        }
        String data = saveToString();
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            writer.write(data);
        }
    }

    public void save(String file) throws IOException {
        if (file == null) {
            throw new IllegalArgumentException("File cannot be null");
        }
        save(new File(file));
    }

    public abstract String saveToString();

    /**
     * Replaces this configuration's values with those read from {@code file}.
     *
     * @throws java.io.FileNotFoundException if the file does not exist or cannot be opened
     */
    public void load(File file) throws IOException, InvalidConfigurationException {
        if (file == null) {
            throw new IllegalArgumentException("File cannot be null");
        }
        load(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
    }

    /** Replaces this configuration's values with those read from {@code reader}, which is then closed. */
    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        if (reader == null) {
            throw new IllegalArgumentException("Reader cannot be null");
        }
        StringBuilder contents = new StringBuilder();
        try (BufferedReader input = reader instanceof BufferedReader buffered ? buffered : new BufferedReader(reader)) {
            char[] buffer = new char[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                contents.append(buffer, 0, read);
            }
        }
        loadFromString(contents.toString());
    }

    public abstract void loadFromString(String contents) throws InvalidConfigurationException;
}
