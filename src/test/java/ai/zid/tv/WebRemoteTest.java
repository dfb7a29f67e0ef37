package ai.zid.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import org.robolectric.RuntimeEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The website remote as PhoneRemote starts it on port 8480. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebRemoteTest {

    /** PhoneRemote is a process-wide singleton: each test starts from none. */
    @Before @After public void stopRemote() throws Exception {
        // The singleton sits in a private static field that only reflection can reset.
        java.lang.reflect.Field f = PhoneRemote.class.getDeclaredField("instance");
        f.setAccessible(true);
        PhoneRemote old = (PhoneRemote) f.get(null);
        if (old == null) return;
        old.stop();
        // Waits up to 100 × 20 ms, about 2 seconds, for the web server to report it stopped.
        for (int i = 0; i < 100 && old.webRunning(); i++) Thread.sleep(20);
        // The port is let go only once the accept thread has woken from its close.
        for (int i = 0; i < 100; i++) {
            // Binding the port proves it is free; try-with-resources closes it again at once.
            try (java.net.ServerSocket free = new java.net.ServerSocket(8480)) { break; }
            catch (java.io.IOException busy) { Thread.sleep(20); }
        }
        // The next PhoneRemote.get builds a new instance.
        f.set(null, null);
    }

    /** Status and body of one request, on a connection of its own. */
    private static String[] call(String method, String path, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8480" + path).openConnection();
        c.setRequestMethod(method);
        // Stops keep-alive reuse, so no request rides on a connection left from the previous one.
        c.setRequestProperty("Connection", "close");
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) { out.write(body); }
        }
        int code = c.getResponseCode();
        // For codes of 400 and above, HttpURLConnection throws from getInputStream, so the body is
        // read from the error stream.
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        // getErrorStream can be null when the response has no body.
        if (in != null) in.transferTo(got);
        return new String[]{String.valueOf(code), got.toString("UTF-8")};
    }

    private static void waitForServer(PhoneRemote remote) throws Exception {
        // Retried while another process still holds the port.
        for (int i = 0; i < 1000 && !remote.webRunning(); i++) {
            // Every 50th round, about once a second, start is called again in case the port was
            // busy; about 20 seconds in all.
            if (i % 50 == 49) remote.start();
            Thread.sleep(20);
        }
        assertTrue(remote.webRunning());
    }

    @Test public void pageStateKeysAndRefusals() throws Exception {
        PhoneRemote remote = PhoneRemote.get(RuntimeEnvironment.getApplication());
        remote.start();
        waitForServer(remote);
        String k = "?k=" + remote.key();

        String[] page = call("GET", "/" + k, null);
        assertEquals("200", page[0]);
        assertTrue(page[1].contains("/api/"));
        // A wrong key gets 403 before routing.
        assertEquals("403", call("GET", "/api/state?k=1", null)[0]);
        // The key endpoint refuses GET with 405 even with the right key.
        assertEquals("405", call("GET", "/api/key" + k, null)[0]);

        // No adbd listens here, so app control reads "off" once adb's first try is refused.
        for (int i = 0; i < 100 && !"off".equals(remote.appControl()); i++) Thread.sleep(20);
        String[] state = call("GET", "/api/state" + k, null);
        assertEquals("200", state[0]);
        java.util.Map<?, ?> s = (java.util.Map<?, ?>) Json.parse(state[1]);
        assertEquals(remote.name(), s.get("name"));
        assertEquals("off", s.get("apps"));

        // A known key reaches press() and is tried on every route; an unknown one is refused.
        assertEquals("{\"ok\":true}", call("POST", "/api/key" + k, "{\"k\":\"up\"}".getBytes(StandardCharsets.UTF_8))[1]);
        // With no route connected, the state reports the path as "none".
        assertEquals("none", ((java.util.Map<?, ?>) Json.parse(call("GET", "/api/state" + k, null)[1])).get("path"));
        assertEquals("{\"ok\":false}", call("POST", "/api/key" + k, "{\"k\":\"jump\"}".getBytes(StandardCharsets.UTF_8))[1]);
    }

    @Test public void photoBecomesTheWallpaperCroppedAndDimmed() throws Exception {
        // The same config preset as the other tests, committed before the home screen starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE).edit()
                .putBoolean("setup_done", true).putString("whats_new", "1.9").commit();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Unlike the first test, start() is not called here; waitForServer still calls it about
        // once a second if the server is not yet up.
        PhoneRemote remote = PhoneRemote.get(home);
        waitForServer(remote);
        // Wider than the screen: the green left quarter falls outside the centre crop.
        Bitmap photo = Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888);
        // Blue 250 everywhere, then columns 0 to 99 painted green: the left quarter.
        photo.eraseColor(Color.rgb(0, 0, 250));
        for (int x = 0; x < 100; x++) for (int y = 0; y < 100; y++) photo.setPixel(x, y, Color.GREEN);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the colours arrive exactly as set.
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);

        String[] sent = call("POST", "/api/wallpaper?k=" + remote.key(), png.toByteArray());
        assertEquals("{\"ok\":true}", sent[1]);
        // Runs the main-thread work that applies the uploaded photo.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("photo", MainActivity.wallKind(home));
        Drawable bg = home.getWindow().getDecorView().getBackground();
        Bitmap shown = ((BitmapDrawable) bg).getBitmap();
        // The left edge on the middle row, where the green would show if it had not been cropped
        // away.
        int left = shown.getPixel(0, shown.getHeight() / 2);
        assertEquals(0, Color.green(left));
        // 20 % black over 250 blue.
        assertEquals(200, Color.blue(left), 4);
    }
}
