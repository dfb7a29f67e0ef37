/*
 * Tests phone-remote pairing against the RemoteService stub, which listens on two local ports and
 * calls back with the current pairing code, or null when none is shown. The first test puts that
 * code into a HomeButton accessibility service as window text beside a decoy. PhoneRemote then
 * finds the code and pairs, and the test keeps pressing up until the stub receives a key. The
 * second test pairs TvRemote directly, using an in-memory store and a code supplier that offers
 * one wrong code and then gives up.
 */
package ai.zid.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import ai.zid.tv.stubs.RemoteService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TvRemoteTest {

    /** The first byte of a code is its check byte, so another first byte makes a code that cannot be right. */
    private static String wrong(String code) {
        // XOR with 0xFF always changes the first byte, so "3A1B2C" becomes "C51B2C" and the rest
        // stays as it was.
        return String.format("%02X", Integer.parseInt(code.substring(0, 2), 16) ^ 0xFF) + code.substring(2);
    }

    @Test
    public void phonePairsWithTheCodeOnScreenPassingOverAWrongOneAndSendsKeys() throws Exception {
        HomeButton service = Robolectric.setupService(HomeButton.class);
        // The host's part: the TV shows its code in a window that also holds another six-hex text.
        RemoteService tv = RemoteService.start(6467, 6466, code -> {
            List<AccessibilityWindowInfo> windows = new ArrayList<>();
            if (code != null) {
                AccessibilityNodeInfo root = new AccessibilityNodeInfo();
                // The decoy comes first, so finding the code means checking each six-hex text, not
                // taking the first one.
                for (String text : new String[]{wrong(code), code}) {
                    AccessibilityNodeInfo n = new AccessibilityNodeInfo();
                    n.setText(text);
                    shadowOf(root).addChild(n);
                }
                AccessibilityWindowInfo w = new AccessibilityWindowInfo();
                shadowOf(w).setRoot(root);
                windows.add(w);
            }
            shadowOf(service).setWindows(windows);
        }, null);
        PhoneRemote phone = PhoneRemote.get(service);
        try {
            phone.attach(service);
            phone.setUpButtons();
            // Button setup runs in the background, so it is polled every 50 ms for up to 20
            // seconds.
            long end = System.currentTimeMillis() + 20000;
            while (!phone.buttonsReady() && System.currentTimeMillis() < end) Thread.sleep(50);
            assertTrue(phone.buttonsError(), phone.buttonsReady());
            // Until the remote session is up a key takes another route, so the TV's first key is an up.
            Integer key = null;
            // Each poll waits up to 200 ms for a key and shares the same 20-second deadline.
            while (key == null && System.currentTimeMillis() < end) {
                phone.press("up");
                key = tv.keys.poll(200, TimeUnit.MILLISECONDS);
            }
            assertEquals(Integer.valueOf(TvRemote.KEY_UP), key);
        } finally {
            phone.stop();
            tv.stop();
        }
    }

    @Test
    public void aCodeThatFailsTheCheckDoesNotPair() throws Exception {
        final Map<String, String> kept = new HashMap<>();
        // An in-memory store whose methods are synchronized, because pairing may use it from
        // another thread.
        HomeKit.Store store = new HomeKit.Store() {
            public synchronized String get(String k) { return kept.get(k); }
            public synchronized void put(String k, String v) { kept.put(k, v); }
        };
        RemoteService tv = RemoteService.start(6467, 6466, null, null);
        try {
            TvRemote remote = new TvRemote(store, List.of("127.0.0.1"), "TV", "test");
            List<String> asked = new ArrayList<>();
            // The supplier is given what is left and the codes already tried. It returns a wrong
            // code first and null on the second call, so pairing gives up with "no code" after
            // being asked twice and stays unpaired.
            String err = remote.pair((left, tried) -> {
                asked.add(tv.code());
                return tried.isEmpty() ? wrong(tv.code()) : null;
            });
            assertEquals("no code", err);
            assertEquals(2, asked.size());
            assertFalse(remote.paired());
        } finally {
            tv.stop();
        }
    }
}
