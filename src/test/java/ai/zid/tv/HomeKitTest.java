package ai.zid.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.zid.tv.stubs.Accessibility;
import ai.zid.tv.stubs.Sound;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The iPhone stand-in (stubs/iphone, after `npm ci --prefix stubs/iphone`) against PhoneRemote's HomeKit TV. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Sound.class)
public class HomeKitTest {

    private static Process iphone(String... commands) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList("node", "stubs/iphone/iphone.js", "127.0.0.1",
                String.valueOf(PhoneRemote.PORT)));
        cmd.addAll(Arrays.asList(commands));
        // Merging stderr into stdout puts the script's errors into the text the assertions print
        // on failure.
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        pb.environment().put("IPHONE_PAIRING", "target/iphone-test.json");
        return pb.start();
    }

    private static String run(String... commands) throws Exception {
        Process p = iphone(commands);
        // Reading until the script closes its output, before waitFor, keeps a full pipe from
        // stalling the process.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        return out;
    }

    @Test
    public void iphonePairsWithTheShownCodeDrivesTheTvAndHearsItsState() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HomeJobsTest.install("com.example.movies", "Movies");
        app.getSharedPreferences("config", 0).edit().putString("apps", "com.example.movies").commit();
        PhoneRemote remote = PhoneRemote.get(app);
        remote.start();
        // start brings the server up in the background; this polls up to 100 times 100 ms, about
        // 10 s, for it to run.
        for (int i = 0; i < 100 && !remote.running(); i++) Thread.sleep(100);
        String code = remote.code();

        // The code passed always differs from the shown one: 111-22-334 if the TV shows
        // 111-22-333, otherwise 111-22-333. Pairing must fail and phones() must stay 0.
        String out = run("pair", code.equals("111-22-333") ? "111-22-334" : "111-22-333");
        assertTrue(out, out.contains("M4: Error: 2"));
        assertEquals(0, remote.phones());

        // Remote key 15 is Home: PhoneRemote opens the home screen.
        out = run("pair", code, "key", "15");
        assertTrue(out, out.contains("set RemoteKey"));
        assertEquals(1, remote.phones());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The iPhone's volume and mute reach the TV's sound.
        out = run("volume", "up", "mute", "on");
        // Idling the main looper runs the sound changes the remote posted there before the stream
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        AudioManager sound = app.getSystemService(AudioManager.class);
        assertTrue(out, sound.getStreamVolume(AudioManager.STREAM_MUSIC) == 7 && sound.isStreamMute(AudioManager.STREAM_MUSIC));
        // Once paired, a second pair-setup is refused as unavailable.
        out = run("pair", code);
        assertTrue(out, out.contains("M2: Error: 6"));
        // Muted on the TV, the iPhone reads mute on.
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).adjustStreamVolume(AudioManager.STREAM_MUSIC,
                AudioManager.ADJUST_MUTE, 0);
        out = run("list");
        assertTrue(out, out.contains("Mute [pr pw ev] = true"));

        Process watch = iphone("watch", "20");
        try {
            BufferedReader lines = new BufferedReader(new InputStreamReader(watch.getInputStream(), StandardCharsets.UTF_8));
            // Reads until the script prints its "watching" line, failing if any line before it
            // starts with "error".
            for (String l = lines.readLine(); !l.startsWith("watching"); l = lines.readLine()) assertTrue(l, !l.startsWith("error"));
            app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
            shadowOf(Looper.getMainLooper()).idle();
            // The screen-off broadcast is delivered by the idle, and the next line must report an
            // event whose value is 0.
            assertTrue(lines.readLine().matches("event 1\\.\\d+ = 0"));
            // The window in front is an app (the Home button service hears it): the TV reports that app's input as showing.
            Accessibility.window(Accessibility.start(), "com.example.movies");
            String showing = lines.readLine();
            assertTrue(showing, showing.matches("event 1\\.\\d+ = [2-9]"));
        } finally {
            watch.destroy();
        }

        remote.forgetPhones();
        // Forgetting is asynchronous; this polls up to 50 times 100 ms until no phone remains and
        // a new code replaces the old one.
        for (int i = 0; i < 50 && (remote.phones() > 0 || code.equals(remote.code())); i++) Thread.sleep(100);
        assertEquals(0, remote.phones());
        assertNotEquals(code, remote.code());
        // The TV forgot the iPhone: its pair-verify is refused and the stand-in ends with an error.
        Process refused = iphone("key", "15");
        // Waits up to 20 s for the script to end, and requires exit value 1 after the refused
        // verify.
        boolean ended = refused.waitFor(20, TimeUnit.SECONDS);
        refused.destroy();
        assertTrue(ended && refused.exitValue() == 1);
    }
}
