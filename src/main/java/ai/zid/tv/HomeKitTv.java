package ai.zid.tv;

import java.util.List;

/** PLACEHOLDER (issue 6): the HomeKit Television accessory; not written yet. */
final class HomeKitTv {
    interface Actions {
        void key(int key); void power(boolean on); void volume(boolean up); void mute(boolean muted);
        void open(String pkg); void settings();
    }
    HomeKitTv(HomeKit hk, Actions actions, String name, String version, List<String[]> apps) {}
    void showing(String pkg) {}
    void active(boolean on) {}
}
