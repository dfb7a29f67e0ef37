package ai.zid.tv;

import static ai.zid.tv.HomeJobsTest.choose;
import static ai.zid.tv.HomeJobsTest.focusTile;
import static ai.zid.tv.HomeJobsTest.key;
import static ai.zid.tv.HomeJobsTest.texts;
import static ai.zid.tv.HomeJobsTest.topView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ai.zid.tv.stubs.Sound;
import android.content.Intent;
import android.view.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The panel rules the menus rest on. */
@RunWith(RobolectricTestRunner.class)
public class CrystalPanelTest {

    @After public void closePanels() {
        CrystalPanel.dismissAll();
    }

    /** On the TV's sound (J23): the arrows step the volume, Mute mutes it. */
    @Test @Config(shadows = Sound.class)
    public void adjustRewritesTheSubtitleAndAClickRefreshesInPlace() throws Exception {
        HomeJobsTest.start(HomeJobsTest.YT, true);
        focusTile("settings");
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        choose("Sound");
        List<String> before = texts(topView().findFocus());
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        List<String> after = texts(topView().findFocus());
        assertEquals("Volume", after.get(0));
        assertTrue(before.get(1).contains(" 40%") && after.get(1).contains(" 47%"));
        // Mute keeps the panel open, rebuilds it with -1 and so stays on its row.
        choose("Mute");
        assertEquals("Unmute", texts(topView().findFocus()).get(0));
    }

    @Test public void arrowRowClosesBeforeItsClickAndBackRunsOnCancel() throws Exception {
        MainActivity home = HomeJobsTest.start(HomeJobsTest.YT, true);
        final List<String> heard = new ArrayList<>();
        CrystalPanel live = new CrystalPanel(home, "Preview", 1f, false, false, null, null, true, 40);
        live.onFocus(i -> heard.add("focus " + i));
        live.onCancel(() -> heard.add("cancel"));
        live.setItems(Arrays.asList(new CrystalPanel.Item("A", null, null, true, null),
                new CrystalPanel.Item("B", null, null, true, null)), 0);
        live.show();
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_BACK);
        assertFalse(live.dialog.isShowing());

        final CrystalPanel[] p = new CrystalPanel[1];
        p[0] = new CrystalPanel(home, "Menu", 1f, false, false, null, null, false, 40);
        p[0].setItems(Arrays.asList(new CrystalPanel.Item("Go", null, null, true,
                () -> heard.add("open " + p[0].dialog.isShowing()))), 0);
        p[0].show();
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(Arrays.asList("focus 0", "focus 1", "cancel", "open false"), heard);
    }

    @Test public void adjustIsMirroredInRtl() throws Exception {
        MainActivity home = HomeJobsTest.start(HomeJobsTest.YT, true);
        CrystalPanel p = new CrystalPanel(home, "Panel", 1f, true, false, null, null, false, 40);
        final int[] value = {0};
        p.setItems(Arrays.asList(new CrystalPanel.Item("Level", "0", null, false, null)
                .adjust(d -> String.valueOf(value[0] += d))), 0);
        p.show();
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(Arrays.asList("Panel", "Level", "2"), texts(topView()));
    }

    @Test public void homePressClosesEveryOpenPanel() throws Exception {
        MainActivity home = HomeJobsTest.start(HomeJobsTest.YT, true);
        focusTile("settings");
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        CrystalPanel over = new CrystalPanel(home, "Over", 1f, false, true, null, null, false, 40);
        over.setItems(new ArrayList<>(), 0);
        over.show();
        HomeJobsTest.controller.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        HomeJobsTest.idle(1);
        assertEquals(null, HomeJobsTest.top());
        assertTrue(texts(topView()).contains("Add app"));
    }
}
