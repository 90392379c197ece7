package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.PowerManager;

import app.audio.SoundPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
public class SoundPlayerTest {
    @Test
    public void playsPausesSeeksAndResets() {
        SoundPlayer player = new SoundPlayer(RuntimeEnvironment.getApplication());
        List<String> events = new ArrayList<>();
        player.setOnEvent(e -> { events.add(e); return Unit.INSTANCE; });
        assertEquals(3, player.soundIds.size());

        player.seek(193);
        assertEquals(190, player.getElapsed());
        player.play();
        assertEquals(Integer.valueOf(1), player.currentIndex);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(350));
        assertEquals(540, player.getElapsed());
        assertFalse(player.active);

        player.pause();
        assertFalse(player.isPlaying());
        assertFalse(lock.isHeld());
        player.reset();
        assertEquals(0, player.getElapsed());
        assertEquals(List.of("play", "pause", "reset"), events);
    }

    @Test
    public void pauseRightAfterResetStopsTheSound() {
        SoundPlayer player = new SoundPlayer(RuntimeEnvironment.getApplication());
        player.play();
        assertTrue(player.active);
        player.reset();
        player.pause();
        assertFalse(player.active);
    }
}
