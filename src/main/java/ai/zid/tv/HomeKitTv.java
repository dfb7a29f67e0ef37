/*
 * Models the TV as one accessory with aid 1: an information service, a television service, a
 * speaker, and one input-source service per entry, home first and then the given apps. Services
 * and characteristics are numbered from one shared counter. HomeKit calls back through the
 * Database methods: accessories() serializes the model to JSON, while read and notifies check the
 * perms strings. write() validates a value, calls Actions and stores it. set() records a new value
 * and calls hk.changed outside the lock so subscribers get events. The constructor registers with
 * HomeKit only once the model is complete.
 */
package ai.zid.tv;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The TV as a HomeKit Television accessory: its information, the television with one input
 * source for home and each app, and its speaker. Writes go to Actions; showing() and active()
 * change the characteristics and reach subscribed controllers as events; mute is read from Actions.
 */
final class HomeKitTv implements HomeKit.Database {
    /**
     * muted() is queried on each mute read and each accessories() call, so the mute value follows
     * the TV.
     */
    interface Actions {
        void key(int key); void power(boolean on); void volume(boolean up); void mute(boolean muted);
        void open(String pkg); void settings(); boolean muted();
    }

    private static final int AID = 1;

    /**
     * perms is a space-separated mix of "pr", "pw" and "ev"; a null value is left out of the JSON.
     */
    private static final class Characteristic {
        final int iid;
        final String type, format, perms;
        Object value;

        Characteristic(int iid, String type, String format, String perms, Object value) {
            this.iid = iid; this.type = type; this.format = format; this.perms = perms; this.value = value;
        }
    }

    private static final class Service {
        final int iid;
        final String type;
        final List<Characteristic> chars = new ArrayList<>();
        /**
         * iids of the services the television service links to.
         */
        final List<Integer> linked = new ArrayList<>();

        Service(int iid, String type) { this.iid = iid; this.type = type; }
    }

    private final HomeKit hk;
    private final Actions actions;
    private final List<Service> services = new ArrayList<>();
    /**
     * Maps iid to characteristic for read, write and notifies lookups.
     */
    private final Map<Integer, Characteristic> chars = new HashMap<>();
    // Input source identifier n is inputs.get(n - 1); home is 1.
    private final List<String> inputs = new ArrayList<>();
    /**
     * Kept so write() can pick the action by identity.
     */
    private final Characteristic active, input, remoteKey, powerMode, mute, volume;
    /**
     * One counter for both services and characteristics.
     */
    private int next = 1;

    HomeKitTv(HomeKit hk, Actions actions, String name, String version, List<String[]> apps) {
        this.hk = hk;
        this.actions = actions;
        // Numbering: info gets 1 and its characteristics 2 to 7; the television gets 8, with
        // active 9, input 10 and remoteKey 13; the speaker gets 16, with mute 17 and volume 19;
        // the first input service gets 20.
        Service info = service("3E");
        add(info, "14", "bool", "pw", null);
        add(info, "20", "string", "pr", name);
        add(info, "21", "string", "pr", "Android TV");
        add(info, "23", "string", "pr", name);
        add(info, "30", "string", "pr", hk.id);
        add(info, "52", "string", "pr", version);
        Service tv = service("D8");
        active = add(tv, "B0", "uint8", "pr pw ev", 1);
        input = add(tv, "E7", "uint32", "pr pw ev", 1);
        add(tv, "E3", "string", "pr pw ev", name);
        add(tv, "E8", "uint8", "pr ev", 1);
        remoteKey = add(tv, "E1", "uint8", "pw", null);
        powerMode = add(tv, "DF", "uint8", "pw", null);
        add(tv, "23", "string", "pr", name);
        Service speaker = service("113");
        mute = add(speaker, "11A", "bool", "pr pw ev", false);
        add(speaker, "E9", "uint8", "pr ev", 1);
        volume = add(speaker, "EA", "uint8", "pw", null);
        tv.linked.add(speaker.iid);
        List<String[]> all = new ArrayList<>();
        // Home goes first so it gets identifier 1.
        all.add(new String[]{"home", "Home"});
        all.addAll(apps);
        for (String[] app : all) {
            inputs.add(app[0]);
            Service s = service("D9");
            add(s, "E3", "string", "pr pw ev", app[1]);
            // Input source type: 1 home screen, 10 application.
            add(s, "DB", "uint8", "pr ev", inputs.size() == 1 ? 1 : 10);
            add(s, "D6", "uint8", "pr pw ev", 1);
            add(s, "135", "uint8", "pr ev", 0);
            // The identifier is the 1-based position, matching inputs.get(n - 1) in write().
            add(s, "E6", "uint32", "pr", inputs.size());
            add(s, "23", "string", "pr", app[1]);
            tv.linked.add(s.iid);
        }
        // Registered last because database() hashes the finished accessories() JSON.
        hk.database(this);
    }

    void showing(String pkg) {
        // Packages with no input source are ignored.
        int i = inputs.indexOf(pkg);
        if (i >= 0) set(input, i + 1);
    }

    void active(boolean on) { set(active, on ? 1 : 0); }

    private Service service(String type) {
        Service s = new Service(next++, type);
        services.add(s);
        return s;
    }

    private Characteristic add(Service s, String type, String format, String perms, Object value) {
        Characteristic c = new Characteristic(next++, type, format, perms, value);
        s.chars.add(c);
        chars.put(c.iid, c);
        return c;
    }

    private void set(Characteristic c, Object value) {
        synchronized (this) {
            // An unchanged value sends no event; comparing and storing under the lock keeps two
            // setters from both seeing a change.
            if (value.equals(c.value)) return;
            c.value = value;
        }
        // Called outside the lock, so event sending does not hold this object's monitor.
        hk.changed(AID, c.iid, value);
    }

    public synchronized String accessories() {
        // Refreshed before serializing so the JSON shows the TV's current mute state.
        mute.value = actions.muted();
        try {
            JSONArray list = new JSONArray();
            for (Service s : services) {
                JSONArray cs = new JSONArray();
                for (Characteristic c : s.chars) {
                    JSONObject o = new JSONObject().put("iid", c.iid).put("type", c.type).put("format", c.format)
                            .put("perms", new JSONArray(Arrays.asList(c.perms.split(" "))));
                    if (c.value != null) o.put("value", c.value);
                    cs.put(o);
                }
                JSONObject o = new JSONObject().put("iid", s.iid).put("type", s.type).put("characteristics", cs);
                if (s.type.equals("D8")) o.put("primary", true);
                if (!s.linked.isEmpty()) o.put("linked", new JSONArray(s.linked));
                list.put(o);
            }
            return new JSONObject().put("accessories",
                    new JSONArray().put(new JSONObject().put("aid", AID).put("services", list))).toString();
        } catch (Exception e) {
            // JSON failures become unchecked, since database() and GET /accessories have no error
            // path for them.
            throw new IllegalStateException(e);
        }
    }

    public synchronized int read(int aid, int iid, Object[] value) {
        // Any aid other than 1 is NOT_FOUND.
        Characteristic c = aid == AID ? chars.get(iid) : null;
        if (c == null) return HomeKit.NOT_FOUND;
        if (!c.perms.contains("pr")) return HomeKit.WRITE_ONLY;
        if (c == mute) c.value = actions.muted();
        value[0] = c.value;
        return 0;
    }

    public synchronized boolean notifies(int aid, int iid) {
        Characteristic c = aid == AID ? chars.get(iid) : null;
        return c != null && c.perms.contains("ev");
    }

    /**
     * Lookup happens under the lock, but Actions are called outside it.
     */
    public int write(int aid, int iid, Object value) {
        Characteristic c;
        synchronized (this) { c = aid == AID ? chars.get(iid) : null; }
        if (c == null) return HomeKit.NOT_FOUND;
        if (!c.perms.contains("pw")) return HomeKit.READ_ONLY;
        if (c.format.equals("string")) {
            // Strings are stored as sent, e.g. a renamed input, and set() raises the event.
            if (!(value instanceof String)) return HomeKit.BAD_VALUE;
            set(c, value);
            return 0;
        }
        // Booleans map to 1 or 0 and numbers are truncated, so 1.7 becomes 1; other types and
        // negative numbers give BAD_VALUE.
        int n = value instanceof Boolean ? ((Boolean) value ? 1 : 0)
                : value instanceof Number ? ((Number) value).intValue() : -1;
        if (n < 0) return HomeKit.BAD_VALUE;
        if (c == remoteKey) actions.key(n);
        else if (c == powerMode) actions.settings();
        // VolumeSelector: 0 is up, 1 is down.
        else if (c == volume) actions.volume(n == 0);
        else if (c == active) { actions.power(n == 1); set(c, n); }
        else if (c == mute) { actions.mute(n == 1); set(c, n == 1); }
        else if (c == input) {
            // With two apps, inputs holds three entries, so only 1 to 3 open something.
            if (n < 1 || n > inputs.size()) return HomeKit.BAD_VALUE;
            actions.open(inputs.get(n - 1));
            set(c, n);
        } else if (c.value != null) set(c, n);
        return 0;
    }
}
