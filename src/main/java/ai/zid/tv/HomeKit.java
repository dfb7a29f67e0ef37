/*
 * Runs a HomeKit accessory server in which a daemon thread accepts TCP connections and gives each
 * one a Session thread that reads HTTP-style requests. A controller pairs once through pair-setup,
 * an SRP exchange with the stored setup code, which saves its identifier and Ed25519 key in the
 * Store's "pairings" value. Later connections run pair-verify, a signed Curve25519 exchange, after
 * which both directions switch to ChaCha20-Poly1305 frames with one nonce counter per direction.
 * Encrypted requests then read and write the Database, and changed() pushes EVENT messages to
 * subscribed sessions. Identity, signing key, setup code, database fingerprint, configuration
 * number and pairings all persist through the Store.
 */
package ai.zid.tv;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.modes.ChaCha20Poly1305;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.math.ec.rfc8032.Ed25519;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * HomeKit accessory server over TCP: pair-setup with the setup code, pair-verify, then
 * ChaCha20-Poly1305 frames; the accessory database, characteristics with events, and the
 * controller list. All state lives in the Store.
 */
final class HomeKit {
    /**
     * Keys this class uses are "id", "hk_key", "code", "db", "c#" and "pairings"; all values are
     * strings.
     */
    interface Store { String get(String key); void put(String key, String value); }
    /**
     * advertise() is called after pairing changes, so whatever is advertised can be refreshed;
     * log() receives one-line status messages.
     */
    interface Listener { void advertise(); void log(String line); }

    /** What the server serves (HomeKitTv). Statuses are HAP's, 0 for success. */
    interface Database {
        String accessories();
        /**
         * The value goes into value[0], which callers only use when the returned status is 0.
         */
        int read(int aid, int iid, Object[] value);
        int write(int aid, int iid, Object value);
        boolean notifies(int aid, int iid);
    }

    /**
     * Negative HAP statuses placed in per-characteristic results of 207 responses.
     */
    static final int READ_ONLY = -70404, WRITE_ONLY = -70405, NO_EVENTS = -70406,
            NOT_FOUND = -70409, BAD_VALUE = -70410;

    /**
     * Six random bytes as colon-separated uppercase hex, e.g. 0x1A,0x2B,… becomes "1A:2B:…"; these
     * UTF-8 bytes are what both pairing exchanges sign.
     */
    final String id;
    private final Store store;
    private final Listener listener;
    /**
     * secret is the 32-byte Ed25519 seed kept as hex under "hk_key"; publicKey is derived from it
     * once per construction.
     */
    private final byte[] secret, publicKey;
    private volatile Database db;
    private volatile ServerSocket server;
    /**
     * Copy-on-write so changed(), stop() and manage() can iterate while Session threads add and
     * remove themselves.
     */
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    // The session whose write is being handled gets no event for it.
    private final ThreadLocal<Session> writer = new ThreadLocal<>();

    /**
     * The first construction creates and persists the identifier, signing key and setup code, and
     * later constructions reuse the stored ones.
     */
    HomeKit(Store store, Listener listener) {
        this.store = store;
        this.listener = listener;
        String i = store.get("id");
        if (i == null) {
            StringBuilder b = new StringBuilder();
            for (byte x : Curve25519.random(6)) b.append(b.length() > 0 ? ":" : "").append(String.format("%02X", x));
            store.put("id", i = b.toString());
        }
        id = i;
        String k = store.get("hk_key");
        if (k == null) store.put("hk_key", k = hex(Curve25519.random(32)));
        secret = unhex(k);
        publicKey = new byte[32];
        Ed25519.generatePublicKey(secret, 0, publicKey, 0);
        if (store.get("code") == null) store.put("code", newCode());
    }

    /** Sets the database; a changed one raises the configuration number. */
    void database(Database d) {
        db = d;
        // Fingerprint: the first 16 hex digits of Srp.sha over the UTF-8 accessory JSON.
        String h = hex(Srp.sha(d.accessories().getBytes(StandardCharsets.UTF_8))).substring(0, 16);
        String old = store.get("db");
        // db is assigned before this check, so an unchanged database is still served without
        // touching the Store.
        if (h.equals(old)) return;
        // Bumps only when an earlier fingerprint exists: the first call just stores "db", so
        // configNumber() stays 1; a later change with "c#" absent stores "2".
        if (old != null) store.put("c#", String.valueOf(configNumber() + 1));
        store.put("db", h);
    }

    void start(int port) throws IOException {
        final ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        // Binding happens on the caller's thread, so a busy port throws from start() before any
        // thread exists.
        s.bind(new InetSocketAddress(port));
        server = s;
        Thread t = new Thread(new Runnable() { public void run() {
            // accept() errors are swallowed and retried; once stop() closes the socket, accept
            // throws and isClosed() ends the loop.
            while (!s.isClosed()) {
                try {
                    // Each connection gets its own daemon thread; the Session adds itself to
                    // sessions when it starts running.
                    Thread c = new Thread(new Session(s.accept()), "hap");
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) { }
            }
        } }, "hap-accept");
        t.setDaemon(true);
        t.start();
    }

    void stop() {
        ServerSocket s = server;
        // Cleared first so port() reports 0 as soon as stopping begins.
        server = null;
        if (s != null) try { s.close(); } catch (IOException e) { }
        for (Session x : sessions) x.close();
    }

    /**
     * 0 before start() and after stop(); otherwise the bound port, which is the chosen one when
     * start(0) was used.
     */
    int port() { ServerSocket s = server; return s == null ? 0 : s.getLocalPort(); }

    /**
     * A missing value means 1; a stored non-number makes parseInt throw.
     */
    int configNumber() { String c = store.get("c#"); return c == null ? 1 : Integer.parseInt(c); }

    /**
     * True once any controller line is stored, which makes pair-setup refuse new M1 requests.
     */
    boolean paired() { return !pairings().isEmpty(); }

    /** Forgets every controller, drops their sessions and makes a new code. */
    synchronized void resetPairings() {
        // An empty string parses to no pairings, so the next pair-setup is allowed, with the code
        // replaced next.
        store.put("pairings", "");
        store.put("code", newCode());
        // Every open session is closed, verified or not, so no connection keeps keys derived for a
        // removed controller.
        for (Session x : sessions) x.close();
        listener.log("homekit: all pairings removed");
        listener.advertise();
    }

    /** Sends an event to every session subscribed to aid.iid but the one that wrote it. */
    void changed(int aid, int iid, Object value) {
        // Same "aid.iid" form that Session stores in events, e.g. "1.10".
        String key = aid + "." + iid;
        byte[] body;
        try {
            // A JSON failure drops the event without reporting anything.
            body = new JSONObject().put("characteristics", new JSONArray().put(new JSONObject()
                    .put("aid", aid).put("iid", iid).put("value", value))).toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) { return; }
        // writer is only set on a thread inside a PUT; for changes raised elsewhere it is null and
        // every subscribed session is notified.
        Session w = writer.get();
        // event() sends on the calling thread; a failed send closes only that session.
        for (Session x : sessions) if (x != w && x.events.contains(key)) x.event(body);
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder(b.length * 2);
        // Masking with 15 handles sign extension: byte 0xFF (-1) yields digits 15 and 15, written
        // "ff"; output is always lowercase.
        for (byte x : b) s.append(Character.forDigit((x >> 4) & 15, 16)).append(Character.forDigit(x & 15, 16));
        return s.toString();
    }

    static byte[] unhex(String s) {
        // Inverse of hex(); expects an even number of hex digits and ignores a trailing odd
        // character.
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) (Character.digit(s.charAt(2 * i), 16) << 4 | Character.digit(s.charAt(2 * i + 1), 16));
        return b;
    }

    // Pairings: one line per controller, "identifier-hex public-key-hex admin(1/0)".

    private synchronized List<String[]> pairings() {
        // Reparses the Store on every call; blank lines are skipped and each line splits into
        // identifier, key and admin flag.
        List<String[]> out = new ArrayList<>();
        String p = store.get("pairings");
        if (p != null) for (String line : p.split("\n")) if (!line.trim().isEmpty()) out.add(line.trim().split(" "));
        return out;
    }

    private synchronized String[] pairing(String cid) {
        // Linear search by hex identifier; null when not stored.
        for (String[] p : pairings()) if (p[0].equals(cid)) return p;
        return null;
    }

    /** Adds or replaces a controller; null removes it. */
    private synchronized void save(String cid, String[] entry) {
        // Rebuilds the whole value: every other line is kept and the new entry goes last, so a
        // replaced controller moves to the end. Sharing the monitor with pairings() and
        // resetPairings() keeps concurrent sessions from losing each other's updates.
        StringBuilder b = new StringBuilder();
        for (String[] p : pairings()) if (!p[0].equals(cid)) b.append(String.join(" ", p)).append('\n');
        if (entry != null) b.append(String.join(" ", entry)).append('\n');
        store.put("pairings", b.toString());
    }

    /** XXX-XX-XXX, never one of the codes HAP forbids. */
    private static String newCode() {
        String c;
        do {
            // Masks to 31 bits, reduces modulo 100000000 and zero-pads to eight digits, e.g.
            // 1234567 becomes "01234567"; the loop redraws all-same-digit codes and the two
            // straight sequences.
            c = String.format(Locale.US, "%08d", (ByteBuffer.wrap(Curve25519.random(4)).getInt() & 0x7fffffff) % 100000000);
        } while (c.matches("(\\d)\\1{7}") || c.equals("12345678") || c.equals("87654321"));
        // "01234567" becomes "012-34-567".
        return c.substring(0, 3) + "-" + c.substring(3, 5) + "-" + c.substring(5);
    }

    private byte[] sign(byte[] m) {
        byte[] sig = new byte[64];
        // A 64-byte Ed25519 signature made with the stored seed.
        Ed25519.sign(secret, 0, m, 0, m.length, sig, 0);
        return sig;
    }

    private static boolean verify(byte[] sig, byte[] key, byte[] m) {
        // Missing or wrong-length signatures and keys return false instead of reaching
        // Ed25519.verify.
        return sig != null && key != null && sig.length == 64 && key.length == 32
                && Ed25519.verify(sig, 0, key, 0, m, 0, m.length);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Parts are joined in argument order, which matters because every signed message is such a
        // concatenation.
        for (byte[] p : parts) b.write(p, 0, p.length);
        return b.toByteArray();
    }

    private static byte[] seal(byte[] key, byte[] nonce, byte[] aad, byte[] data) {
        // Sealing returns ciphertext followed by the 16-byte tag; the checked exception is turned
        // into an unchecked one.
        try { return aead(true, key, nonce, aad, data); }
        catch (InvalidCipherTextException e) { throw new IllegalStateException(e); }
    }

    /** The plain text, or null when it does not authenticate. */
    private static byte[] open(byte[] key, byte[] nonce, byte[] aad, byte[] data) {
        // A null field (TLV item absent) or fewer than 16 bytes cannot hold a tag, so callers
        // answer with an authentication error.
        if (data == null || data.length < 16) return null;
        try { return aead(false, key, nonce, aad, data); }
        catch (InvalidCipherTextException e) { return null; }
    }

    private static byte[] aead(boolean seal, byte[] key, byte[] nonce, byte[] aad, byte[] data)
            throws InvalidCipherTextException {
        ChaCha20Poly1305 c = new ChaCha20Poly1305();
        // A fresh cipher per call with a 128-bit tag; a null aad means no associated data.
        c.init(seal, new AEADParameters(new KeyParameter(key), 128, nonce, aad));
        // getOutputSize gives data length plus 16 when sealing and minus 16 when opening.
        byte[] out = new byte[c.getOutputSize(data.length)];
        c.doFinal(out, c.processBytes(data, 0, data.length, out, 0));
        return out;
    }

    /** Four zero bytes and the 64-bit little-endian counter. */
    private static byte[] nonce(long n) {
        byte[] b = new byte[12];
        // Counter bytes fill positions 4 to 11, low byte first: n = 258 gives 0x02 at 4 and 0x01
        // at 5.
        for (int i = 0; i < 8; i++) b[4 + i] = (byte) (n >> (8 * i));
        return b;
    }

    /** Four zero bytes and an eight-letter message name such as "PS-Msg05". */
    private static byte[] nonce(String name) {
        // Four zero bytes plus exactly eight ASCII bytes make the 12-byte nonce ChaCha20-Poly1305
        // needs.
        return concat(new byte[4], name.getBytes(StandardCharsets.US_ASCII));
    }

    private static byte[] error(int state, int code) {
        // The error TLV carries the reply state, which callers set to the request's state plus
        // one.
        return new Tlv().put(Tlv.STATE, state).put(Tlv.ERROR, code).bytes();
    }

    /** One controller connection: plain HTTP until pair-verify ends, then encrypted frames. */
    private final class Session implements Runnable {
        /**
         * Subscribed "aid.iid" keys; a concurrent set because changed() reads it from other
         * threads.
         */
        final Set<String> events = ConcurrentHashMap.newKeySet();
        private final Socket socket;
        /**
         * raw stays the socket stream; in is replaced by Frames after pair-verify, and line() and
         * body reads always go through in.
         */
        private InputStream raw, in;
        private OutputStream out;
        /**
         * reads and writes are the per-direction frame counters used as nonces, both starting at
         * 0.
         */
        private byte[] readKey, writeKey;
        private long reads, writes;
        /**
         * Hex identifier of the verified controller; volatile because manage() on other sessions
         * compares it.
         */
        private volatile String controller;
        /**
         * Set when a controller removes its own pairing; the loop ends after that reply is sent.
         */
        private boolean closeAfter;
        private Srp srp;
        /**
         * Handshake state carried from pair-verify M1 to M3 and into key derivation.
         */
        private byte[] verifyKey, mine, theirs, shared;

        Session(Socket socket) { this.socket = socket; }

        public void run() {
            sessions.add(this);
            try {
                raw = in = new BufferedInputStream(socket.getInputStream());
                out = socket.getOutputStream();
                while (!closeAfter) {
                    // A request line like "GET /accessories HTTP/1.1" gives method request[0] and
                    // target request[1].
                    String[] request = line().split(" ");
                    int length = 0;
                    for (String h; !(h = line()).isEmpty(); ) {
                        // Only Content-Length is used, "content-length:" being 15 characters;
                        // without it the body is empty.
                        if (h.toLowerCase(Locale.US).startsWith("content-length:")) length = Integer.parseInt(h.substring(15).trim());
                    }
                    byte[] body = new byte[length];
                    // Reads through in, so after pair-verify the body comes already decrypted; a
                    // short stream throws and ends the session.
                    new DataInputStream(in).readFully(body);
                    handle(request[0], request[1], body);
                }
            } catch (Exception e) {
            } finally {
                // Any exception, whether EOF, a malformed request or a bad frame, ends up here and
                // closes the connection silently.
                close();
            }
        }

        void close() {
            sessions.remove(this);
            try { socket.close(); } catch (IOException e) { }
        }

        private String line() throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            // Reads up to LF and trim() drops the CR; end of stream mid-line throws.
            for (int c; (c = in.read()) != '\n'; ) {
                if (c < 0) throw new EOFException();
                b.write(c);
            }
            return b.toString("US-ASCII").trim();
        }

        private void handle(String method, String target, byte[] body) throws Exception {
            int q = target.indexOf('?');
            String path = q < 0 ? target : target.substring(0, q);
            Map<String, String> query = new HashMap<>();
            // Parameters without "=" or with an empty name are dropped; values are not
            // URL-decoded.
            if (q >= 0) for (String p : target.substring(q + 1).split("&")) {
                int e = p.indexOf('=');
                if (e > 0) query.put(p.substring(0, e), p.substring(e + 1));
            }
            // Both pairing paths are served for any method and before encryption.
            if (path.equals("/pair-setup")) { reply(200, "application/pairing+tlv8", pairSetup(Tlv.read(body))); return; }
            if (path.equals("/pair-verify")) {
                reply(200, "application/pairing+tlv8", pairVerify(Tlv.read(body)));
                // The M4 answer goes out in the clear; everything after it is encrypted.
                if (controller != null && writeKey == null) {
                    // The names swap because the accessory decrypts with the controller's write
                    // key and encrypts with its read key.
                    readKey = Srp.hkdf(shared, "Control-Salt", "Control-Write-Encryption-Key");
                    writeKey = Srp.hkdf(shared, "Control-Salt", "Control-Read-Encryption-Key");
                    in = new Frames();
                }
                return;
            }
            // Every other path is refused until encryption is on.
            if (writeKey == null) { reply(470, "application/hap+json", "{\"status\":-70401}".getBytes()); return; }
            // db is read once so the whole request uses one database.
            Database d = db;
            if (path.equals("/accessories") && method.equals("GET") && d != null) {
                reply(200, "application/hap+json", d.accessories().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/characteristics") && method.equals("GET") && d != null && query.containsKey("id")) {
                JSONArray list = new JSONArray();
                boolean ok = true;
                // ids like "1.10,1.11"; an entry without a dot or a number throws and ends the
                // session.
                for (String one : query.get("id").split(",")) {
                    String[] ai = one.split("\\.");
                    int aid = Integer.parseInt(ai[0]), iid = Integer.parseInt(ai[1]);
                    Object[] v = new Object[1];
                    int status = d.read(aid, iid, v);
                    JSONObject o = new JSONObject().put("aid", aid).put("iid", iid).put("status", status);
                    if (status == 0) o.put("value", v[0]);
                    // With ev=1 each entry also reports whether this session is subscribed to it.
                    if ("1".equals(query.get("ev"))) o.put("ev", events.contains(one));
                    ok &= status == 0;
                    list.put(o);
                }
                // All entries succeeded, so 200 without statuses; any failure gives 207 with a
                // status on every entry.
                if (ok) for (int i = 0; i < list.length(); i++) list.getJSONObject(i).remove("status");
                reply(ok ? 200 : 207, "application/hap+json",
                        new JSONObject().put("characteristics", list).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/characteristics") && method.equals("PUT") && d != null) {
                JSONArray items = new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONArray("characteristics");
                JSONArray list = new JSONArray();
                boolean ok = true;
                // Marks this session so changed() calls made inside Database.write skip it;
                // removed in finally so later changes on this thread are not suppressed.
                writer.set(this);
                try {
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject o = items.getJSONObject(i);
                        int aid = o.getInt("aid"), iid = o.getInt("iid"), status = 0;
                        String key = aid + "." + iid;
                        // Subscription is handled first, and NO_EVENTS then skips any value in the
                        // same entry.
                        if (o.has("ev")) {
                            if (!d.notifies(aid, iid)) status = NO_EVENTS;
                            else if (o.getBoolean("ev")) events.add(key);
                            else events.remove(key);
                        }
                        if (status == 0 && o.has("value")) {
                            status = d.write(aid, iid, o.get("value"));
                            listener.log("homekit: write " + key + " = " + o.get("value") + (status == 0 ? "" : " (" + status + ")"));
                        }
                        ok &= status == 0;
                        list.put(new JSONObject().put("aid", aid).put("iid", iid).put("status", status));
                    }
                } finally {
                    writer.remove();
                }
                // 204 with an empty body only when every entry returned 0.
                if (ok) reply(204, null, new byte[0]);
                else reply(207, "application/hap+json",
                        new JSONObject().put("characteristics", list).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/pairings") && method.equals("POST")) {
                reply(200, "application/pairing+tlv8", manage(Tlv.read(body)));
            } else {
                reply(404, null, new byte[0]);
            }
        }

        private byte[] pairSetup(Map<Integer, byte[]> m) {
            // Controllers send odd states M1, M3 and M5; each reply uses the next even state.
            int state = Tlv.num(m, Tlv.STATE);
            if (state == 1) {
                // Once any controller is stored, setup is refused until resetPairings().
                if (paired()) return error(2, Tlv.E_UNAVAILABLE);
                // SRP state stays in this Session between M1 and M5, so all three messages must
                // come on one connection.
                srp = new Srp(store.get("code"));
                return new Tlv().put(Tlv.STATE, 2).put(Tlv.SALT, srp.salt).put(Tlv.PUBLIC_KEY, srp.publicKey).bytes();
            }
            if (state == 3) {
                byte[] a = m.get(Tlv.PUBLIC_KEY), proof = m.get(Tlv.PROOF);
                // A failed proof discards the SRP state, so M5 cannot follow and a new M1 is
                // needed.
                if (srp == null || a == null || proof == null || !srp.verify(a, proof)) {
                    srp = null;
                    listener.log("homekit: pair-setup refused, wrong code");
                    return error(4, Tlv.E_AUTH);
                }
                return new Tlv().put(Tlv.STATE, 4).put(Tlv.PROOF, srp.serverProof()).bytes();
            }
            // M5 is accepted only while srp holds a session key from a successful M3.
            if (state == 5 && srp != null && srp.sessionKey() != null) {
                byte[] k = srp.sessionKey();
                byte[] key = Srp.hkdf(k, "Pair-Setup-Encrypt-Salt", "Pair-Setup-Encrypt-Info");
                byte[] plain = open(key, nonce("PS-Msg05"), null, m.get(Tlv.ENCRYPTED));
                if (plain == null) return error(6, Tlv.E_AUTH);
                Map<Integer, byte[]> sub = Tlv.read(plain);
                byte[] cid = sub.get(Tlv.IDENTIFIER), ltpk = sub.get(Tlv.PUBLIC_KEY);
                byte[] x = Srp.hkdf(k, "Pair-Setup-Controller-Sign-Salt", "Pair-Setup-Controller-Sign-Info");
                // The controller must have signed x, its identifier and its key, in that order,
                // with that key.
                if (cid == null || !verify(sub.get(Tlv.SIGNATURE), ltpk, concat(x, cid, ltpk))) return error(6, Tlv.E_AUTH);
                srp = null;
                // The controller that completes setup is stored as an admin ("1").
                save(hex(cid), new String[]{hex(cid), hex(ltpk), "1"});
                byte[] ax = Srp.hkdf(k, "Pair-Setup-Accessory-Sign-Salt", "Pair-Setup-Accessory-Sign-Info");
                byte[] aid = id.getBytes(StandardCharsets.UTF_8);
                byte[] info = new Tlv().put(Tlv.IDENTIFIER, aid).put(Tlv.PUBLIC_KEY, publicKey)
                        .put(Tlv.SIGNATURE, sign(concat(ax, aid, publicKey))).bytes();
                listener.log("homekit: paired with " + new String(cid, StandardCharsets.UTF_8));
                listener.advertise();
                // M6 is sealed with the same key under the nonce name "PS-Msg06".
                return new Tlv().put(Tlv.STATE, 6).put(Tlv.ENCRYPTED, seal(key, nonce("PS-Msg06"), null, info)).bytes();
            }
            // Unknown or out-of-order states get an error one step on, e.g. M5 without srp gives
            // state 6.
            return error(state + 1, Tlv.E_UNKNOWN);
        }

        private byte[] pairVerify(Map<Integer, byte[]> m) {
            int state = Tlv.num(m, Tlv.STATE);
            if (state == 1) {
                byte[] peer = m.get(Tlv.PUBLIC_KEY);
                // A fresh ephemeral key for each verify; shared stays null when the peer key is
                // missing, 32 bytes long or otherwise unusable.
                byte[] s = Curve25519.random(32);
                shared = peer == null || peer.length != 32 ? null : Curve25519.shared(s, peer);
                if (shared == null) return error(2, Tlv.E_UNKNOWN);
                mine = Curve25519.publicKey(s);
                theirs = peer;
                byte[] aid = id.getBytes(StandardCharsets.UTF_8);
                // The accessory signs its ephemeral key, its identifier and the controller's key,
                // in that order.
                byte[] sub = new Tlv().put(Tlv.IDENTIFIER, aid).put(Tlv.SIGNATURE, sign(concat(mine, aid, peer))).bytes();
                // Kept in a field because M3 is decrypted with the same key.
                verifyKey = Srp.hkdf(shared, "Pair-Verify-Encrypt-Salt", "Pair-Verify-Encrypt-Info");
                return new Tlv().put(Tlv.STATE, 2).put(Tlv.PUBLIC_KEY, mine)
                        .put(Tlv.ENCRYPTED, seal(verifyKey, nonce("PV-Msg02"), null, sub)).bytes();
            }
            // M3 needs an M1 earlier in this session.
            if (state == 3 && verifyKey != null) {
                byte[] plain = open(verifyKey, nonce("PV-Msg03"), null, m.get(Tlv.ENCRYPTED));
                if (plain == null) return error(4, Tlv.E_AUTH);
                Map<Integer, byte[]> sub = Tlv.read(plain);
                byte[] cid = sub.get(Tlv.IDENTIFIER);
                String[] p = cid == null ? null : pairing(hex(cid));
                // The controller must be stored and must have signed its key, its identifier and
                // the accessory's key with its stored public key.
                if (p == null || !verify(sub.get(Tlv.SIGNATURE), unhex(p[1]), concat(theirs, cid, mine))) return error(4, Tlv.E_AUTH);
                // Setting controller is what makes handle() derive the session keys after this
                // reply.
                controller = p[0];
                return new Tlv().put(Tlv.STATE, 4).bytes();
            }
            return error(state + 1, Tlv.E_UNKNOWN);
        }

        /** Add, remove and list controllers; admins only. */
        private byte[] manage(Map<Integer, byte[]> m) {
            String[] me = pairing(controller);
            // Only a controller stored with admin flag "1" may manage pairings.
            if (me == null || !"1".equals(me[2])) return error(2, Tlv.E_AUTH);
            int method = Tlv.num(m, Tlv.METHOD);
            byte[] cid = m.get(Tlv.IDENTIFIER);
            // Method 3 adds; an existing entry is kept only when its key matches, in which case
            // just the permission changes.
            if (method == 3 && cid != null && m.get(Tlv.PUBLIC_KEY) != null) {
                String ltpk = hex(m.get(Tlv.PUBLIC_KEY));
                String[] old = pairing(hex(cid));
                if (old != null && !old[1].equals(ltpk)) return error(2, Tlv.E_UNKNOWN);
                // PERMISSIONS 1 stores an admin; any other value stores "0".
                save(hex(cid), new String[]{hex(cid), ltpk, Tlv.num(m, Tlv.PERMISSIONS) == 1 ? "1" : "0"});
                listener.log("homekit: added " + new String(cid, StandardCharsets.UTF_8));
            } else if (method == 4 && cid != null) {
                String gone = hex(cid);
                save(gone, null);
                // The removed controller's other sessions close at once; this one closes after its
                // reply through closeAfter.
                for (Session x : sessions) if (x != this && gone.equals(x.controller)) x.close();
                closeAfter = gone.equals(controller);
                listener.log("homekit: removed " + new String(cid, StandardCharsets.UTF_8));
                listener.advertise();
            } else if (method == 5) {
                // Method 5 lists every controller, each after the first preceded by a separator
                // item.
                Tlv t = new Tlv().put(Tlv.STATE, 2);
                List<String[]> all = pairings();
                for (int i = 0; i < all.size(); i++) {
                    if (i > 0) t.separator();
                    t.put(Tlv.IDENTIFIER, unhex(all.get(i)[0])).put(Tlv.PUBLIC_KEY, unhex(all.get(i)[1]))
                            .put(Tlv.PERMISSIONS, Integer.parseInt(all.get(i)[2]));
                }
                return t.bytes();
            } else {
                return error(2, Tlv.E_UNKNOWN);
            }
            // Add and remove answer with state 2 and no error.
            return new Tlv().put(Tlv.STATE, 2).bytes();
        }

        private void reply(int status, String type, byte[] body) throws IOException {
            // Any status not named here is sent with the reason "Not Found".
            String reason = status == 200 ? "OK" : status == 204 ? "No Content" : status == 207 ? "Multi-Status"
                    : status == 470 ? "Connection Authorization Required" : "Not Found";
            send("HTTP/1.1 " + status + " " + reason, type, body);
        }

        void event(byte[] body) {
            // A failed event send closes the session; the caller is not told.
            try { send("EVENT/1.0 200 OK", "application/hap+json", body); } catch (IOException e) { close(); }
        }

        /**
         * Synchronized so replies and events from other threads do not interleave and writes
         * advances in frame order.
         */
        private synchronized void send(String head, String type, byte[] body) throws IOException {
            byte[] data = concat((head + "\r\n" + (type == null ? "" : "Content-Type: " + type + "\r\n")
                    + "Content-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII), body);
            if (writeKey != null) {
                ByteArrayOutputStream f = new ByteArrayOutputStream();
                // Chunks of at most 1024 bytes: 2500 bytes make frames of 1024, 1024 and 452, the
                // last with length bytes {0xC4, 0x01}.
                for (int pos = 0; pos < data.length; pos += 1024) {
                    int n = Math.min(1024, data.length - pos);
                    byte[] aad = {(byte) n, (byte) (n >> 8)};
                    byte[] part = new byte[n];
                    System.arraycopy(data, pos, part, 0, n);
                    f.write(aad, 0, 2);
                    // Every frame takes the next writes value as its nonce.
                    byte[] sealed = seal(writeKey, nonce(writes++), aad, part);
                    f.write(sealed, 0, sealed.length);
                }
                data = f.toByteArray();
            }
            out.write(data);
            out.flush();
        }

        /** The controller's frames: 2-byte little-endian length (also the AAD), data, 16-byte tag. */
        private final class Frames extends InputStream {
            /**
             * Starts empty, so the first read() pulls a frame.
             */
            private byte[] buf = new byte[0];
            private int pos;

            @Override public int read() throws IOException {
                while (pos == buf.length) {
                    int lo = raw.read(), hi = raw.read();
                    // End of stream at a frame boundary reports -1; a frame cut short throws
                    // EOFException from readFully.
                    if (hi < 0) return -1;
                    // The 16-byte tag follows the data, so 452 data bytes mean reading 468.
                    byte[] sealed = new byte[(lo | hi << 8) + 16];
                    new DataInputStream(raw).readFully(sealed);
                    // The two length bytes are the AAD; each frame takes the next reads value, and
                    // a frame that fails to authenticate ends the session.
                    buf = open(readKey, nonce(reads++), new byte[]{(byte) lo, (byte) hi}, sealed);
                    if (buf == null) throw new IOException("bad frame");
                    pos = 0;
                }
                // Masked so bytes come back as 0 to 255 and -1 stays reserved for end of stream.
                return buf[pos++] & 0xFF;
            }
        }
    }
}
