package ai.zid.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ai.zid.tv.stubs.Adbd;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdbTest {

    /** App control follows the TV: off while debugging is off, asking then off when the prompt is
     *  denied, asking then ready when allowed; keys and text reach adbd, and the kept key is
     *  accepted on a new connection without asking again (even by a TV that would deny). */
    @Test public void appControlThroughTheTvsAdbd() throws Exception {
        final PhoneRemote r = PhoneRemote.get(RuntimeEnvironment.getApplication());
        r.start();
        await(r, "off");

        Adbd tv = Adbd.start(5555, false, null);
        try {
            r.kickAdb();
            await(r, "asking");
            await(r, "off");
        } finally { tv.stop(); }

        tv = Adbd.start(5555, true, null);
        try {
            r.kickAdb();
            await(r, "asking");
            await(r, "ready");
            assertTrue(r.press("up"));
            assertTrue(r.type("it's on"));
            // Text beyond ASCII, which input can't type, is left to the Home button service (off here).
            assertFalse(r.type("مرحبا"));
            assertEquals("[input keyevent 19, input text 'it'\\''s%son']", tv.seen.toString());
        } finally { tv.stop(); }

        final Adbd again = Adbd.start(5555, false, null);
        try {
            await(new Callable<Boolean>() { public Boolean call() { return r.type("x"); } });
            assertEquals("[input text 'x']", again.seen.toString());
        } finally { again.stop(); }
    }

    private static void await(final PhoneRemote r, final String state) throws Exception {
        await(new Callable<Boolean>() { public Boolean call() { return state.equals(r.appControl()); } });
    }

    private static void await(Callable<Boolean> c) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!c.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
