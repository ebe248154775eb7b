/*
 * Checks SoundPlayer under Robolectric through the calls NativeTrace records. Asset sounds must
 * report their end to the player that started them, and volume and vibration must land on the
 * shadowed AudioManager and Vibrator. The sound test gives the shadow media player a fixed length
 * and then advances the main looper past it so that completion fires.
 */
package com.norvolin.soundplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;

import com.belsavex.ichoice.diary.NativeTrace;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SoundPlayerTest {
    @Rule
    public NativeTrace trace = new NativeTrace();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void assetSoundPlaysToItsEndAndAnEmptyNamePlaysNothing() {
        // Robolectric's player needs to be told how long a source plays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // An empty asset name must be refused with false, before anything plays.
        SoundPlayer player = SoundPlayer.create(app, 11);
        assertFalse(player.PlaySoundFromAssets(""));
        assertTrue(player.PlaySoundFromAssets("beep.wav"));
        // With 100 ms of play and no preparation delay, 200 ms on the looper is past the sound's
        // end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        // a second player takes the shared one: its own sound's end is reported to it
        assertTrue(SoundPlayer.create(app, 13).PlaySoundFromAssets("beep.wav"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        // Each player's number must appear exactly once, in order of play, so the second player's
        // sound is not reported to the first.
        assertEquals("[SoundPlayer.onSoundCompleted(11), SoundPlayer.onSoundCompleted(13)]",
                trace.calls("SoundPlayer.onSoundCompleted").toString());
    }

    @Test
    public void volumeMapsOntoTheStreamStepsAndVibrationStartsAndStops() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        SoundPlayer player = SoundPlayer.create(app, 12);
        // 32768 of 65535 gives 32768 * 15 / 65535 = 7.5, which must be truncated to step 7 of
        // Robolectric's 15. Reading back gives 7 * 65535 / 15 = 30583, not the value that was set.
        player.SetVolume(32768);
        assertEquals(15, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(7 * 65535 / 15, player.GetVolume());

        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // 500 ms must be passed on as it is, while 0 must cancel the vibration rather than vibrate
        // for no time.
        player.Vibrate(500);
        assertEquals(500, shadowOf(vibrator).getMilliseconds());
        assertTrue(shadowOf(vibrator).isVibrating());
        player.Vibrate(0);
        assertTrue(shadowOf(vibrator).isCancelled());
    }
}
