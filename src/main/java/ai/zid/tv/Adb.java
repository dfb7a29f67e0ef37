package ai.zid.tv;

import android.content.Context;

/** PLACEHOLDER (issue 7): the adb client; not written yet. */
final class Adb {
    Adb(Context context) {}
    void start() {}
    boolean ready() { return false; }
    boolean asking() { return false; }
    boolean refused() { return false; }
    boolean key(int code) { return false; }
    boolean text(String s) { return false; }
    void kick() {}
}
