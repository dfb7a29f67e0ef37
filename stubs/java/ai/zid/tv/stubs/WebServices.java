/*
 * Answers the place lookups, the forecast and the update feed from one local HTTPS server. start
 * makes a self-signed certificate once per process, writes it to the trust store and sets it as
 * the default for HttpsURLConnection. serve then routes each request by its Host header and path.
 * The places file is read again on every request, and a "down" line naming a host makes that
 * service fail.
 */
package ai.zid.tv.stubs;

/*
 * Stand-in for the web services the app calls and that can't be reached here: the two place
 * lookups (ipwho.is, ipinfo.io), the forecast (api.open-meteo.com) and the update feed with its
 * APK (zidtv.vercel.app). One HTTPS server on 127.0.0.1 answers for all of them; stubs/hosts sends
 * those names here and target/stubs/trust.p12 (password "stubs"), written at start, trusts the
 * certificate it makes. Places and weather come from stubs/web/places.txt, the feed from the APK.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;

@SuppressWarnings("deprecation")
public final class WebServices {

    static final String[] HOSTS = {"api.open-meteo.com", "ipwho.is", "ipinfo.io", "zidtv.vercel.app"};
    static final File TRUST = new File("target/stubs/trust.p12");

    private static WebServices running;
    private static SSLContext tls;

    private final HttpsServer server;
    private volatile File places, apk;

    private WebServices(HttpsServer server) {
        this.server = server;
    }

    /**
     * Serves on 127.0.0.1:port with places from the given file and the feed from apk. Started again
     * in the same process it keeps its server and certificate and only takes the new files.
     */
    public static synchronized WebServices start(int port, File places, File apk) throws Exception {
        if (running == null || running.server.getAddress().getPort() != port) {
            if (running != null) running.server.stop(0);
            if (tls == null) tls = certificate();
            HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(tls));
            WebServices w = new WebServices(s);
            s.createContext("/", w::serve);
            s.setExecutor(Executors.newFixedThreadPool(4));
            s.start();
            running = w;
        }
        running.places = places;
        running.apk = apk;
        return running;
    }

    public void stop() {
        synchronized (WebServices.class) {
            server.stop(0);
            if (running == this) running = null;
        }
    }

    /** A self-signed certificate for the host names, written as a trust store and trusted here. */
    private static SSLContext certificate() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(256);
        KeyPair pair = g.generateKeyPair();
        org.bouncycastle.x509.X509V3CertificateGenerator c = new org.bouncycastle.x509.X509V3CertificateGenerator();
        X500Principal name = new X500Principal("CN=web stand-in");
        long now = System.currentTimeMillis();
        c.setSerialNumber(BigInteger.valueOf(now));
        c.setIssuerDN(name);
        c.setSubjectDN(name);
        c.setNotBefore(new Date(now - 86_400_000L));
        c.setNotAfter(new Date(now + 365 * 86_400_000L));
        c.setPublicKey(pair.getPublic());
        c.setSignatureAlgorithm("SHA256withECDSA");
        GeneralName[] names = new GeneralName[HOSTS.length + 1];
        for (int i = 0; i < HOSTS.length; i++) names[i] = new GeneralName(GeneralName.dNSName, HOSTS[i]);
        names[HOSTS.length] = new GeneralName(GeneralName.iPAddress, "127.0.0.1");
        c.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(names));
        X509Certificate cert = c.generate(pair.getPrivate());

        char[] pass = "stubs".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        keys.setKeyEntry("web", pair.getPrivate(), pass, new X509Certificate[]{cert});
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("web", cert);
        TRUST.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(TRUST)) { trust.store(out, pass); }

        KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        km.init(keys, pass);
        SSLContext server = SSLContext.getInstance("TLS");
        server.init(km.getKeyManagers(), null, null);
        // A process that made an HTTPS call before the file existed has read its trust already.
        TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tm.init(trust);
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, tm.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
        return server;
    }

    private void serve(HttpExchange x) {
        try {
            String host = x.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.US);
            String path = x.getRequestURI().getPath();
            Map<String, String> q = query(x.getRequestURI().getRawQuery());
            String caller = x.getRemoteAddress().getAddress().getHostAddress();
            List<String[]> data = data();
            boolean down = false;
            for (String[] d : data) if (d[0].equals("down") && d.length > 1 && d[1].equals(host)) down = true;
            if (host.equals("ipwho.is") && path.equals("/")) {
                // Unlike ipwho.is and ipinfo.io, which locate any public address, the place comes
                // only from a "place" line whose second field equals the caller's address. Any
                // other caller gets the reserved-range or bogon answer.
                String[] p = place(data, caller);
                if (down || p == null) {
                    send(x, 200, "application/json", "{\"ip\":\"" + caller + "\",\"success\":false,\"message\":\""
                            + (down ? "Service unavailable" : "Reserved range") + "\"}");
                } else {
                    send(x, 200, "application/json", "{\"ip\":\"" + caller + "\",\"success\":true,\"city\":\"" + city(p)
                            + "\",\"latitude\":" + p[2] + ",\"longitude\":" + p[3]
                            + ",\"timezone\":{\"id\":\"" + p[4] + "\"}}");
                }
            } else if (host.equals("ipinfo.io") && path.equals("/json")) {
                String[] p = place(data, caller);
                if (down) send(x, 503, "application/json", "{\"error\":\"unavailable\"}");
                else if (p == null) send(x, 200, "application/json", "{\"ip\":\"" + caller + "\",\"bogon\":true}");
                else send(x, 200, "application/json", "{\"ip\":\"" + caller + "\",\"city\":\"" + city(p)
                        + "\",\"loc\":\"" + p[2] + "," + p[3] + "\",\"timezone\":\"" + p[4] + "\"}");
            } else if (host.equals("api.open-meteo.com") && path.equals("/v1/forecast") && !down) {
                forecast(x, q, data);
            } else if (host.equals("zidtv.vercel.app") && !down
                    && (path.equals("/update.json") || path.equals("/lite.json"))) {
                File f = apk();
                if (f == null) send(x, 404, "text/plain", "no apk");
                else send(x, 200, "application/json", feed(f));
            } else if (host.equals("zidtv.vercel.app") && !down && apk() != null
                    && path.equals("/" + apk().getName())) {
                byte[] body = Files.readAllBytes(apk().toPath());
                x.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                x.sendResponseHeaders(200, body.length);
                try (OutputStream out = x.getResponseBody()) { out.write(body); }
            } else {
                send(x, down ? 503 : 404, "text/plain", down ? "unavailable" : "not found");
            }
        } catch (Exception e) {
            try { send(x, 500, "text/plain", String.valueOf(e)); } catch (Exception ignored) { }
        } finally {
            x.close();
        }
    }

    /** Current weather from the place nearest the coordinates, and sunrise and sunset computed for them. */
    private void forecast(HttpExchange x, Map<String, String> q, List<String[]> data) throws Exception {
        double lat, lon;
        try {
            lat = Double.parseDouble(q.get("latitude"));
            lon = Double.parseDouble(q.get("longitude"));
        } catch (Exception bad) {
            send(x, 400, "application/json", "{\"error\":true,\"reason\":\"latitude and longitude are required\"}");
            return;
        }
        String[] near = null;
        double best = Double.MAX_VALUE;
        for (String[] d : data) {
            if (!d[0].equals("place")) continue;
            // Weather is taken from the place line nearest in plain latitude-longitude distance,
            // not worked out for the requested coordinates.
            double dy = Double.parseDouble(d[2]) - lat, dx = Double.parseDouble(d[3]) - lon;
            if (dx * dx + dy * dy < best) { best = dx * dx + dy * dy; near = d; }
        }
        if (near == null) {
            send(x, 400, "application/json", "{\"error\":true,\"reason\":\"no weather data\"}");
            return;
        }
        String tz = q.getOrDefault("timezone", "GMT");
        ZoneId zone = ZoneId.of(tz.equals("auto") ? near[4] : tz);
        long now = System.currentTimeMillis() / 1000;
        StringBuilder b = new StringBuilder("{\"latitude\":").append(lat).append(",\"longitude\":").append(lon)
                .append(",\"timezone\":\"").append(zone.getId()).append("\",\"utc_offset_seconds\":")
                .append(ZonedDateTime.now(zone).getOffset().getTotalSeconds());
        if (q.containsKey("current")) {
            // The time here, and in the daily arrays, is always Unix seconds, whatever timeformat
            // asks; Open-Meteo gives ISO 8601 text unless timeformat=unixtime is set. Only
            // weather_code and temperature_2m are known, where the real service offers many
            // current variables.
            b.append(",\"current\":{\"time\":").append(now - now % 900).append(",\"interval\":900");
            for (String v : q.get("current").split(",")) {
                if (v.equals("weather_code")) b.append(",\"weather_code\":").append(near[5]);
                else if (v.equals("temperature_2m")) b.append(",\"temperature_2m\":").append(near[6]);
                else {
                    send(x, 400, "application/json", "{\"error\":true,\"reason\":\"unknown variable " + v + "\"}");
                    return;
                }
            }
            b.append('}');
        }
        if (q.containsKey("daily")) {
            int days = Integer.parseInt(q.getOrDefault("forecast_days", "7"));
            LocalDate today = LocalDate.now(zone);
            List<String> names = new ArrayList<>();
            names.add("time");
            for (String v : q.get("daily").split(",")) {
                // Only sunrise and sunset are accepted, whereas Open-Meteo has many daily
                // variables.
                if (!v.equals("sunrise") && !v.equals("sunset")) {
                    send(x, 400, "application/json", "{\"error\":true,\"reason\":\"unknown variable " + v + "\"}");
                    return;
                }
                names.add(v);
            }
            b.append(",\"daily\":{");
            for (int n = 0; n < names.size(); n++) {
                b.append(n > 0 ? "," : "").append('"').append(names.get(n)).append("\":[");
                for (int i = 0; i < days; i++) {
                    LocalDate day = today.plusDays(i);
                    long[] sun = sun(day, lat, lon);
                    long v = names.get(n).equals("time") ? day.atStartOfDay(zone).toEpochSecond()
                            : names.get(n).equals("sunrise") ? sun[0] : sun[1];
                    b.append(i > 0 ? "," : "").append(v);
                }
                b.append(']');
            }
            b.append('}');
        }
        send(x, 200, "application/json", b.append('}').toString());
    }

    /** Sunrise and sunset in Unix seconds for the day at the place (the sunrise equation). */
    static long[] sun(LocalDate day, double lat, double lon) {
        double n = day.toEpochDay() - 10957 + 0.0008 - lon / 360;
        double m = Math.toRadians((357.5291 + 0.98560028 * n) % 360);
        double c = 1.9148 * Math.sin(m) + 0.02 * Math.sin(2 * m) + 0.0003 * Math.sin(3 * m);
        double l = Math.toRadians((Math.toDegrees(m) + c + 180 + 102.9372) % 360);
        double transit = n + 0.0053 * Math.sin(m) - 0.0069 * Math.sin(2 * l);
        double decl = Math.asin(Math.sin(l) * Math.sin(Math.toRadians(23.4397)));
        double phi = Math.toRadians(lat);
        double cosw = (Math.sin(Math.toRadians(-0.833)) - Math.sin(phi) * Math.sin(decl))
                / (Math.cos(phi) * Math.cos(decl));
        double w = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cosw)))) / 360;
        // Day numbers count from J2000, 2000-01-01 12:00 UTC.
        return new long[]{946_728_000L + Math.round((transit - w) * 86400),
                946_728_000L + Math.round((transit + w) * 86400)};
    }

    /** The update feed for the APK: its version from aapt, its SHA-256 and its address here. */
    private static String feed(File f) throws Exception {
        Process p = new ProcessBuilder("aapt", "dump", "badging", f.getPath()).redirectErrorStream(true).start();
        String badging;
        try (InputStream in = p.getInputStream()) { badging = new String(in.readAllBytes(), StandardCharsets.UTF_8); }
        p.waitFor();
        Matcher code = Pattern.compile("versionCode='(\\d+)'").matcher(badging);
        Matcher name = Pattern.compile("versionName='([^']*)'").matcher(badging);
        if (!code.find()) throw new IllegalStateException("no version in " + f);
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        StringBuilder hex = new StringBuilder();
        for (byte b : sha.digest(Files.readAllBytes(f.toPath()))) hex.append(String.format("%02x", b));
        return "{\"versionCode\":" + code.group(1) + ",\"versionName\":\"" + (name.find() ? name.group(1) : "")
                + "\",\"apk\":\"https://zidtv.vercel.app/" + f.getName() + "\",\"sha256\":\"" + hex + "\"}";
    }

    private File apk() {
        return apk.isFile() ? apk : null;
    }

    /** The data file's lines, split on spaces; read on each request. */
    private List<String[]> data() throws Exception {
        List<String[]> out = new ArrayList<>();
        for (String line : Files.readAllLines(places.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) out.add(line.split("\\s+"));
        }
        return out;
    }

    private static String[] place(List<String[]> data, String caller) {
        for (String[] d : data) if (d[0].equals("place") && d.length > 7 && d[1].equals(caller)) return d;
        return null;
    }

    private static String city(String[] p) {
        return String.join(" ", java.util.Arrays.copyOfRange(p, 7, p.length));
    }

    private static Map<String, String> query(String raw) throws Exception {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    private static void send(HttpExchange x, int status, String type, String body) throws Exception {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        x.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = x.getResponseBody()) { out.write(bytes); }
    }
}
