package ai.zid.tv.stubs;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.media.tv.ITvInputManager;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.os.IInterface;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.shadows.ShadowServiceManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the TV's input service (Robolectric has none): a TvInputManager that lists two
 * HDMI inputs, "HDMI 1" and "HDMI 2", and the tuner, "TV", for the app and every activity context
 * made after install.
 * Start: install(app) before the activity is built.
 */
public final class TvInputs {
    private TvInputs() {}

    public static void install(Application app) {
        final List<TvInputInfo> inputs = new ArrayList<>();
        for (int n = 1; n <= 2; n++) inputs.add(input("hdmi.HdmiInputService", n, TvInputInfo.TYPE_HDMI, "HDMI " + n));
        inputs.add(input("tuner.TunerInputService", 0, TvInputInfo.TYPE_TUNER, "TV"));
        ITvInputManager service = (ITvInputManager) Proxy.newProxyInstance(
                ITvInputManager.class.getClassLoader(), new Class<?>[]{ITvInputManager.class},
                new InvocationHandler() {
                    // Registered callbacks are never called, so the list and each input's state
                    // never change after install, unlike the real service, which reports inputs
                    // being added, removed or changing state.
                    public Object invoke(Object proxy, Method m, Object[] args) {
                        switch (m.getName()) {
                            case "getTvInputList": return new ArrayList<>(inputs);
                            case "getTvInputInfo":
                                for (TvInputInfo in : inputs) if (in.getId().equals(args[0])) return in;
                                return null;
                            case "hashCode": return System.identityHashCode(proxy);
                            case "equals": return proxy == args[0];
                            case "toString": return "TvInputs";
                        }
                        // Everything else (callbacks, state 0 = connected) answers the type's zero.
                        Class<?> t = m.getReturnType();
                        if (t == boolean.class) return false;
                        if (t == int.class) return 0;
                        return t == long.class ? (Object) 0L : null;
                    }
                });
        // Every context asks the service manager; the app context is set as well in case it asked.
        ShadowServiceManager.addBinderService(Context.TV_INPUT_SERVICE, ITvInputManager.class, service);
        shadowOf(app).setSystemService(Context.TV_INPUT_SERVICE, new TvInputManager(service, 0));
    }

    private static TvInputInfo input(String service, int n, int type, String label) {
        ServiceInfo si = new ServiceInfo();
        si.name = "ai.zid.tv.stubs." + service;
        si.packageName = si.name.substring(0, si.name.lastIndexOf('.'));
        ResolveInfo ri = new ResolveInfo();
        ri.serviceInfo = si;
        String id = new ComponentName(si.packageName, si.name).flattenToShortString() + "/HW" + n;
        try {
            Constructor<TvInputInfo> c = TvInputInfo.class.getDeclaredConstructor(ResolveInfo.class,
                    String.class, int.class, boolean.class, CharSequence.class, int.class,
                    android.graphics.drawable.Icon.class, android.graphics.drawable.Icon.class,
                    android.graphics.drawable.Icon.class, String.class, boolean.class, boolean.class,
                    int.class, android.hardware.hdmi.HdmiDeviceInfo.class, boolean.class, int.class,
                    String.class, android.os.Bundle.class);
            c.setAccessible(true);
            return c.newInstance(ri, id, type, true, label, 0, null, null,
                    null, null, false, false, 0, null, false, 0, null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
