package host;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the method calls in the file named by -Dinput (default samples/system.txt), one a
 * line, through the host, and prints each reply and each call to the Dart side.
 */
@RunWith(RobolectricTestRunner.class)
public class HostMain {
    @Test
    public void run() throws Exception {
        Host host = new Host(System.out);
        int unanswered = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("input", "samples/system.txt")))) {
            Host.Reply reply = host.run(line);
            unanswered += reply != null && !reply.done ? 1 : 0;
        }
        assertEquals("calls without a reply", 0, unanswered);
    }
}
