package ai.zid.tv;

/**
 * The homepage weather: it needs no location permission. It uses an
 * approximate coordinate looked up from the network's own address, which
 * is plenty for a weather forecast.
 */
final class Weather {

    interface Done { void got(int kind, int celsius); }

    /** Simplified view the icon needs: clear, few clouds, cloud, rain, storm. */
    static final int CLEAR = 0, FEW = 1, CLOUDY = 2, RAIN = 3, STORM = 4;

    private Weather() {}

    /** WMO weather interpretation codes → our five icons. */
    static int kind(int code) {
        if (code <= 1) return CLEAR;
        if (code == 2) return FEW;
        if (code == 3 || code == 45 || code == 48) return CLOUDY;
        if ((code >= 71 && code <= 77) || code == 85 || code == 86) return CLOUDY; // snow
        if (code >= 95) return STORM;
        if (code >= 51 && code <= 82) return RAIN;
        return CLOUDY;
    }

    /** Is the sun below the horizon right now? Uses the cached sunrise/sunset
     *  from the last fetch when there is one; the local clock otherwise. */
    static boolean sunDown(android.content.Context context) {
        long now = System.currentTimeMillis();
        String cached = context.getSharedPreferences("weather", android.content.Context.MODE_PRIVATE)
                .getString("sun", null);
        if (cached != null) {
            try {
                long farthestSunset = 0;
                String[] pairs = cached.split(",");
                for (int i = 0; i + 1 < pairs.length; i += 2) {
                    long rise = Long.parseLong(pairs[i]);
                    long set = Long.parseLong(pairs[i + 1]);
                    if (now >= rise && now < set) return false;
                    farthestSunset = Math.max(farthestSunset, set);
                }
                if (now >= Long.parseLong(pairs[0]) - 24L * 60 * 60 * 1000
                        && now < farthestSunset + 12L * 60 * 60 * 1000) {
                    return true;
                }
            } catch (Exception malformed) { /* fall back to the clock */ }
        }
        int hour = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY);
        return hour < 6 || hour >= 18;
    }

    static void fetch(android.content.Context context, Done done) {
        final android.content.Context appContext = context.getApplicationContext();
        final android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
        new Thread(new Runnable() {
            public void run() {
                try {
                    String loc = place(appContext);
                    if (loc == null) return;
                    String[] ll = loc.split(",");
                    org.json.JSONObject forecast = new org.json.JSONObject(get(
                            "https://api.open-meteo.com/v1/forecast?latitude=" + ll[0]
                                    + "&longitude=" + ll[1]
                                    + "&current=weather_code,temperature_2m"
                                    + "&daily=sunrise,sunset"
                                    + "&timezone=auto&timeformat=unixtime&forecast_days=2"));
                    org.json.JSONObject current = forecast.getJSONObject("current");
                    try {   // sun times ride the same call; store the moments when they parse
                        org.json.JSONArray rises = forecast.getJSONObject("daily").getJSONArray("sunrise");
                        org.json.JSONArray sets = forecast.getJSONObject("daily").getJSONArray("sunset");
                        StringBuilder sun = new StringBuilder();
                        for (int i = 0; i < Math.min(rises.length(), sets.length()); i++) {
                            if (sun.length() > 0) sun.append(',');
                            sun.append(rises.getLong(i) * 1000L).append(',')
                                    .append(sets.getLong(i) * 1000L);
                        }
                        if (sun.length() > 0) {
                            appContext.getSharedPreferences("weather", android.content.Context.MODE_PRIVATE)
                                    .edit().putString("sun", sun.toString()).apply();
                        }
                    } catch (Throwable ignored) { /* the fallback clock still works */ }
                    final int k = kind(current.getInt("weather_code"));
                    final int c = (int) Math.round(current.optDouble("temperature_2m", Double.NaN));
                    handler.post(new Runnable() { public void run() { done.got(k, c); } });
                } catch (Throwable ignored) { /* no network: nothing is reported */ }
            }
        }, "weather").start();
    }

    // The place is kept for three days before it is looked up again.
    private static String place(android.content.Context context) {
        android.content.SharedPreferences prefs = context.getSharedPreferences(
                "weather", android.content.Context.MODE_PRIVATE);
        String saved = prefs.getString("loc", null);
        if (saved != null && System.currentTimeMillis() - prefs.getLong("loc_at", 0)
                < 3L * 24 * 60 * 60 * 1000) return saved;
        String found = null;
        try {   // approximate coordinates from the network address
            org.json.JSONObject ip = new org.json.JSONObject(get("https://ipwho.is/"));
            if (ip.optBoolean("success", false)) {
                found = coords(ip.getDouble("latitude"), ip.getDouble("longitude"));
            }
        } catch (Throwable ignored) { /* fall through to the second provider */ }
        if (found == null) {
            try {
                org.json.JSONObject ip = new org.json.JSONObject(get("https://ipinfo.io/json"));
                String[] ll = ip.getString("loc").split(",");
                found = coords(Double.parseDouble(ll[0]), Double.parseDouble(ll[1]));
            } catch (Throwable ignored) { /* no place, no weather */ }
        }
        if (found != null) {
            prefs.edit().putString("loc", found).putLong("loc_at", System.currentTimeMillis()).apply();
        }
        return found != null ? found : saved;
    }

    private static String coords(double lat, double lon) {
        return String.format(java.util.Locale.US, "%.2f,%.2f", lat, lon);
    }

    private static String get(String url) throws Exception {
        java.net.HttpURLConnection c =
                (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        c.setConnectTimeout(8000);
        c.setReadTimeout(8000);
        c.setRequestProperty("User-Agent", "ZidTV");
        try (java.io.InputStream in = c.getInputStream()) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0 && out.size() < 65536) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        } finally {
            c.disconnect();
        }
    }
}
