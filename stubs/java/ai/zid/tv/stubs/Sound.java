package ai.zid.tv.stubs;

import android.media.AudioManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowAudioManager;

/**
 * Host stand-in for the TV's sound: one volume for every AudioManager, in the TV's 15 steps (starting at 6);
 * raise and lower (a raise unmutes), mute, unmute and toggle; each change the TV shows is printed.
 * Registered as a shadow (@Config) by the start and by tests.
 */
@Implements(AudioManager.class)
public class Sound extends ShadowAudioManager {
    private static int volume = 6;
    private static boolean muted;

    @Resetter public static void reset() { volume = 6; muted = false; }

    @Implementation @Override protected int getStreamVolume(int stream) { return volume; }

    @Implementation @Override protected int getStreamMaxVolume(int stream) { return 15; }

    @Implementation @Override protected boolean isStreamMute(int stream) { return muted; }

    @Implementation @Override protected void adjustStreamVolume(int stream, int direction, int flags) {
        if (direction == AudioManager.ADJUST_RAISE || direction == AudioManager.ADJUST_LOWER) {
            volume = Math.max(0, Math.min(15, volume + direction));
            muted &= direction == AudioManager.ADJUST_LOWER;
        } else if (direction == AudioManager.ADJUST_MUTE || direction == AudioManager.ADJUST_UNMUTE
                || direction == AudioManager.ADJUST_TOGGLE_MUTE) {
            muted = direction == AudioManager.ADJUST_MUTE || direction == AudioManager.ADJUST_TOGGLE_MUTE && !muted;
        }
        if ((flags & AudioManager.FLAG_SHOW_UI) != 0) System.out.println("TV shows: volume " + volume + " of 15"
                + (muted ? ", muted" : ""));
    }
}
