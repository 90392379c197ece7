package app.config;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class ConfigReaderTest {

    @Test
    public void missingFileGivesNoEntries() {
        File missing = new File(System.getProperty("java.io.tmpdir"), "no-such-config.txt");
        missing.delete();

        ConfigReader reader = new ConfigReader(missing.getPath());
        reader.readEntries();

        assertTrue(reader.getEntries().isEmpty());
    }
}
