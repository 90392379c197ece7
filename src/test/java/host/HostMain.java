package host;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the method calls in the file named by -Dinput (default samples/system.txt), one a
 * line, through the host, and prints each reply and each call to the Dart side. While it runs an input
 * that downloads the firmware, the host serves it at http://127.0.0.1:<-Dfirmware.port, default 8790>/firmware.bin.
 */
@RunWith(RobolectricTestRunner.class)
public class HostMain {
    @Test
    public void run() throws Exception {
        Host host = new Host(System.out);
        int unanswered = 0;
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("input", "samples/system.txt")));
        // only then, so that the suite's run on samples/system.txt takes no port
        HttpServer server = lines.stream().anyMatch(l -> l.contains("downloadFirmwareFile")) ? host.serveFirmware(Integer.getInteger("firmware.port", 8790)) : null;
        for (String line : lines) {
            Host.Reply reply = host.run(line);
            unanswered += reply != null && !reply.done ? 1 : 0;
        }
        if (server != null) {
            server.stop(0);
        }
        assertEquals("calls without a reply", 0, unanswered);
    }
}
