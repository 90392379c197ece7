package app.config;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A utility class for reading and parsing configuration files.
 */
public class ConfigReader {

    /**
     * The prefix that indicates the start of a configuration entry.
     */
    public static String ENTRY_PREFIX = "&";

    /**
     * The separator between the key and value in a configuration entry.
     */
    public static String KEY_VALUE_SEPARATOR = "=";

    /**
     * The FileReader instance used to read the configuration file.
     */
    public FileReader reader;

    /**
     * List of configuration entries read from the file.
     */
    public List<ConfigEntry> entries;

    /**
     * A missing file only prints the trace. The reader is left null, and readEntries then leaves
     * entries empty.
     */
    public ConfigReader(String filePath) {
        try {
            this.reader = new FileReader(filePath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        this.entries = new ArrayList<>();
    }

    public final List<ConfigEntry> getEntries() {
        return entries;
    }

    /**
     * The reader is closed after one pass, so call this once per instance. Entries are appended
     * and never reset.
     */
    public final void readEntries() {
        if (this.reader == null) {
            return;
        }
        BufferedReader bufferedReader = new BufferedReader(this.reader);
        String line;
        try {
            while ((line = bufferedReader.readLine()) != null) {
                if (line.startsWith(ENTRY_PREFIX)) {
                    // Example: "&  1F = 0A0B" gives key "1F" and value "0A0B". Any text after a
                    // second "=" is dropped.
                    String[] keyValuePair = line.split(KEY_VALUE_SEPARATOR, -1);
                    // the key starts after the first three characters of the line
                    String key = keyValuePair[0].trim().substring(3);
                    // A prefixed line with no text after "=" gives an empty value.
                    String value = keyValuePair[1].trim();
                    ConfigEntry entry = new ConfigEntry(key, value);
                    this.entries.add(entry);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                bufferedReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
