/*
 * Runs a TV remote client: a one-time pairing exchange on one TLS connection, then a background
 * worker that keeps a second TLS connection open and sends queued key presses over it. Both
 * connections present the same self-signed RSA client certificate, which is built and persisted in
 * the store on first use. Every message is a protobuf body prefixed with its varint length.
 * Pairing sets the stored "tv_paired" flag, and the worker only connects while that flag is "1".
 * The worker clears the flag again after five sessions in a row that never became ready, so pair()
 * must be called again before the worker reconnects.
 */
package ai.zid.tv;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * Drives a TV over two TLS sessions: a pairing one (port 6467) and a remote one (port 6466).
 * Pairing asks {@link Codes} for the code shown on the TV.
 *
 * Wire format is hand-rolled protobuf (varints + length-delimited fields, no external deps).
 */
final class TvRemote {

    /**
     * Each call receives the remaining milliseconds of the pairing window and the set of
     * upper-cased codes already tried, so the caller can skip them; returning null aborts pairing.
     */
    interface Codes { String next(long budgetMillis, Set<String> ignore); }

    /**
     * Persists "tv_host", "tv_paired", "tv_key" and "tv_cert" across runs as strings; the key and
     * certificate are stored hex-encoded.
     */
    private final HomeKit.Store store;
    /**
     * host is the last address that accepted a TCP connection and is also passed as the peer name
     * when TLS is layered over that connection.
     */
    private final List<String> hosts; private volatile String host;
    private final String model, vendor;

    /**
     * Filled by press() from any thread and drained only by the worker; it is cleared on each new
     * connection, so presses queued during a reconnect are dropped.
     */
    private final LinkedBlockingQueue<Integer> keys = new LinkedBlockingQueue<>();
    /**
     * The reader thread's replies and the worker's key frames share one output stream, and this
     * lock keeps their frames from interleaving.
     */
    private final Object writeLock = new Object();
    /**
     * ready drops to false as soon as the reader stops, while sessionReady stays true for the rest
     * of a session, so the worker can still tell afterwards whether the TV ever acknowledged it.
     */
    private volatile boolean running, ready, sessionReady;
    /**
     * Kept so that stop() and forget() can close the current session from another thread, which
     * unblocks both the reader and the worker.
     */
    private volatile SSLSocket live;
    private Thread worker;

    TvRemote(HomeKit.Store store, List<String> hosts, String model, String vendor) {
        this.store = store; this.hosts = hosts; this.host = store.get("tv_host");
        this.model = model; this.vendor = vendor;
    }

    /**
     * Only the exact string "1" counts as paired; a missing value is treated as unpaired.
     */
    boolean paired() { return "1".equals(store.get("tv_paired")); }
    boolean ready()  { return ready; }

    /**
     * Guarded by running, so a second start() before stop() starts no second worker.
     */
    synchronized void start() {
        if (running) return;
        running = true;
        worker = new Thread(new Runnable() { public void run() { loop(); } }, "tv-remote");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Closing the socket ends a blocked read, and the interrupt wakes a sleep or a poll; the loop
     * then sees running == false and exits.
     */
    synchronized void stop() {
        running = false; ready = false;
        SSLSocket s = live; if (s != null) try { s.close(); } catch (IOException ignored) {}
        if (worker != null) worker.interrupt();
    }

    /** Queue a key code for the remote session. Returns false if not paired, running and ready. */
    boolean press(int keycode) {
        // All three conditions must hold, so keys pressed while disconnected are rejected rather
        // than queued.
        if (!paired() || !running || !ready) return false;
        keys.offer(keycode);
        return true;
    }

    // ── pairing ────────────────────────────────────────────────────────────────────────────────

    /** Pair with the TV: connect, request a code, ask {@code codes} for the value shown on-screen.
     *  Returns null on success, or a reason. Blocking — run off the main thread. */
    String pair(Codes codes) {
        SSLSocket s = null;
        try {
            s = connect(6467);
            RSAPublicKey serverKey = (RSAPublicKey) ((X509Certificate) s.getSession().getPeerCertificates()[0]).getPublicKey();
            RSAPublicKey clientKey = (RSAPublicKey) certificate().getPublicKey();
            InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream();
            // The roles sub-message is reused unchanged in the options and configuration steps.
            Proto roles = new Proto().num(1, 3).num(2, 6);

            // The steps must run in this order: the request is answered by field 11, options by
            // field 20 and configuration by field 31, each also requiring status 200. Any other
            // reply ends pairing, with the step's name as the reason.
            send(out, outer().msg(10, new Proto().str(1,"atvremote").str(2,"")));
            if (!expect(in, 11)) return "request";
            send(out, outer().msg(20, new Proto().msg(1, roles).num(3, 1)));
            if (!expect(in, 20)) return "options";
            send(out, outer().msg(30, new Proto().msg(1, roles).num(2, 1)));
            if (!expect(in, 31)) return "configuration";

            // wait for the code: the TV pops it on its screen after config
            byte[] secret = null; Set<String> tried = new HashSet<>();
            // One 30-second budget covers every guess together, not each guess on its own.
            long cap = System.currentTimeMillis() + 30000;
            while (secret == null) {
                long left = cap - System.currentTimeMillis();
                if (left <= 0) return "no code";
                String code = codes.next(left, tried);
                if (code == null) return "no code";
                // Codes are normalised and recorded as tried before validation, so a malformed
                // entry is not offered again.
                code = code.trim().toUpperCase(Locale.US); tried.add(code);
                if (!code.matches("[0-9A-F]{6}")) continue;
                // The code is checked locally before anything is sent: a hash of both keys'
                // modulus and exponent plus code bytes 1–2 must start with code byte 0. For
                // "A1B2C3" the bytes are A1 B2 C3; B2 C3 are hashed, and the code is accepted only
                // if the digest's first byte is A1.
                byte[] codeBytes = HomeKit.unhex(code);
                MessageDigest d = MessageDigest.getInstance("SHA-256");
                d.update(unsigned(clientKey.getModulus()));  d.update(unsigned(clientKey.getPublicExponent()));
                d.update(unsigned(serverKey.getModulus()));  d.update(unsigned(serverKey.getPublicExponent()));
                d.update(codeBytes, 1, 2);                   // second and third byte of the code
                byte[] h = d.digest();
                if (h[0] == codeBytes[0]) secret = h;        // right code for this cert pair
            }
            // The full 32-byte digest, not the code, is what the TV receives.
            send(out, outer().msg(40, new Proto().bytes(1, secret)));
            if (!expect(in, 41)) return "secret";
            store.put("tv_paired", "1");
            return null;
        } catch (Exception e) {
            // Any failure, including a TLS or socket error, is returned as text rather than
            // thrown; the finally block still closes the socket.
            return e.getClass().getSimpleName() + ": " + e.getMessage();
        } finally {
            if (s != null) try { s.close(); } catch (IOException ignored) {}
        }
    }

    /**
     * Clearing the flag makes the worker idle after the current session, and closing the live
     * socket ends that session right away.
     */
    void forget() {
        store.put("tv_paired", "0");
        SSLSocket s = live; if (s != null) try { s.close(); } catch (IOException ignored) {}
    }

    // ── session loop ───────────────────────────────────────────────────────────────────────────

    private static Proto outer() { return new Proto().num(1, 2).num(2, 200); }      // version 2, status 200

    /**
     * Reads one framed reply. It is true only if field 2 holds the varint 200 and the given field
     * is present; end of stream or an oversized frame gives false.
     */
    private static boolean expect(InputStream in, int field) throws IOException {
        byte[] msg = readMessage(in);
        if (msg == null) return false;
        List<long[]> f = Proto.fields(msg);
        return Proto.num(msg, f, 2) == 200 && Proto.has(f, field);
    }

    /**
     * Each pass either idles while unpaired or runs one session. A session is a reader thread
     * answering the TV, while this thread sends queued keys until the socket closes or stop() is
     * called.
     */
    private void loop() {
        int fails = 0, sessionFails = 0;
        while (running) {
            if (!paired()) { sleep(2000); continue; }   // wait to be paired before connecting
            SSLSocket s = null;
            try {
                s = connect(6466);
                // Flags are reset before the reader starts, so the outcome check after the session
                // only reflects this connection.
                live = s; keys.clear(); sessionReady = false;
                final InputStream in = s.getInputStream(); final OutputStream out = s.getOutputStream();
                final SSLSocket socket = s;
                // The reader answers field 1 with device info, field 2 with an acknowledgement
                // that also marks the session ready, and field 8 by echoing its value in field 9.
                // When it exits for any reason it clears ready and closes the socket, which also
                // ends the send loop below.
                Thread reader = new Thread(new Runnable() { public void run() {
                    try { while (running) {
                        byte[] msg = readMessage(in);
                        if (msg == null) break;
                        List<long[]> f = Proto.fields(msg);
                        StringBuilder ids = new StringBuilder(); for (long[] z : f) ids.append(z[0]).append(' ');
                        android.util.Log.i("ZidRemote", "msg " + ids);
                        if (Proto.has(f, 1)) {          // answer with our device info
                            Proto info = new Proto().str(1, model).str(2, vendor).num(3,1).str(4,"1").str(5,"").str(6,"1.2");
                            sendLocked(out, new Proto().msg(1, new Proto().num(1,622).msg(2, info)));
                        } else if (Proto.has(f, 2)) {   // reply and mark the session ready
                            sendLocked(out, new Proto().msg(2, new Proto().num(1,622)));
                            ready = true; sessionReady = true;
                        } else if (Proto.has(f, 8)) {   // echo field 1 of message 8 back in message 9
                            // If field 8 is not length-delimited, 0 is echoed; if it lacks a
                            // varint field 1, num() gives -1 and that is echoed.
                            byte[] ping = Proto.sub(msg, f, 8); long val = ping == null ? 0 : Proto.num(ping, Proto.fields(ping), 1);
                            sendLocked(out, new Proto().msg(9, new Proto().num(1, val)));
                        }
                    }
                } catch (Exception e) {
                } finally { ready = false; try { socket.close(); } catch (IOException ignored) {} } } }, "tv-remote-read");
                reader.setDaemon(true); reader.start();
                // Used to decide whether a ready session lasted long enough to reset the backoff.
                long began = System.currentTimeMillis();

                while (running && !s.isClosed()) {
                    // The 500 ms poll lets the loop notice a closed socket or running == false
                    // without a key arriving.
                    Integer code = keys.poll(500, TimeUnit.MILLISECONDS);
                    if (code == null) continue;
                    long until = System.currentTimeMillis() + 2000;
                    while (!ready && !s.isClosed() && System.currentTimeMillis() < until) sleep(20);
                    // A key that still finds no ready session after 2 seconds ends the session
                    // instead of being sent; it is not re-queued.
                    if (!ready) break;
                    // Field 2 is always sent as 3 with the key code in field 1, so each press goes
                    // out as a single message.
                    sendLocked(out, new Proto().msg(10, new Proto().num(1, code).num(2, 3)));
                }
                // A session that became ready clears the run of failed sessions. One that never
                // did counts towards both the backoff and the five-strikes unpairing.
                if (sessionReady) {
                    sessionFails = 0;
                    if (System.currentTimeMillis() - began > 10000) fails = 0;   // reset backoff only after a lasting session
                } else {
                    fails++;
                    // After five sessions in a row that fail to become ready, pairing is cleared
                    // and the counter restarts.
                    if (++sessionFails >= 5) { sessionFails = 0; store.put("tv_paired", "0"); }
                }
            } catch (SSLException e) {
                android.util.Log.w("ZidRemote", "session ssl", e);
                fails++;
                if (++sessionFails >= 5) { sessionFails = 0; store.put("tv_paired", "0"); }
            } catch (Exception e) { android.util.Log.w("ZidRemote", "session", e); fails++; }
            finally {
                android.util.Log.i("ZidRemote", "session end ready=" + sessionReady);
                ready = false; live = null; if (s != null) try { s.close(); } catch (IOException ignored) {}
            }
            // The delay is 500 ms doubled per failure and capped: 0 fails gives 500 ms, 3 gives
            // 4000 ms, and 6 or more would give 32000 ms, clamped to 30000 ms.
            if (running) sleep(Math.min(30000, 500L << Math.min(6, fails)));
        }
    }

    private static void sleep(long ms) { try { Thread.sleep(ms); } catch (InterruptedException ignored) {} }
    /**
     * Used only for the remote session, where two threads write; pairing calls send() directly
     * from one thread.
     */
    private void sendLocked(OutputStream out, Proto p) throws IOException {
        synchronized (writeLock) { send(out, p); }
    }

    // ── framing ────────────────────────────────────────────────────────────────────────────────

    private static void send(OutputStream out, Proto p) throws IOException {
        // The frame length counts only the protobuf body: a 300-byte body gets the prefix AC 02 in
        // front of it.
        byte[] body = p.bytes();
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        Proto.varint(frame, body.length); frame.write(body, 0, body.length);
        out.write(frame.toByteArray()); out.flush();
    }
    private static byte[] readMessage(InputStream in) throws IOException {
        long len = 0; int shift = 0;
        // Reads the varint length prefix byte by byte; a fifth byte that still has its
        // continuation bit set pushes shift past 28 and gives null.
        while (true) { int b = in.read(); if (b < 0) return null; len |= (long) (b & 0x7f) << shift; if ((b & 0x80) == 0) break; shift += 7; if (shift > 28) return null; }
        // Frames over 64 KiB are refused before allocation, and a stream that ends mid-body also
        // gives null.
        if (len > 65536) return null;
        byte[] buf = new byte[(int) len]; int off = 0;
        while (off < buf.length) { int n = in.read(buf, off, buf.length - off); if (n <= 0) return null; off += n; }
        return buf;
    }
    /**
     * Strips the sign byte that BigInteger adds when the top bit is set, so a 2048-bit modulus
     * contributes 256 bytes to the pairing hash rather than 257.
     */
    private static byte[] unsigned(BigInteger v) { byte[] b = v.toByteArray(); if (b.length > 1 && b[0] == 0) { byte[] n = new byte[b.length - 1]; System.arraycopy(b, 1, n, 0, n.length); return n; } return b; }

    // ── TLS (self-signed client cert, any server certificate accepted) ─────────────────────────

    private SSLSocket connect(int port) throws Exception {
        // Creates the identity on first use; the same key and certificate are offered for every
        // alias the TLS layer asks about.
        final PrivateKey key = privateKey(); final X509Certificate[] chain = { certificate() };
        X509KeyManager km = new X509KeyManager() {
            public String[] getClientAliases(String a, Principal[] i) { return new String[]{""}; }
            public String chooseClientAlias(String[] a, Principal[] i, Socket s) { return ""; }
            public String[] getServerAliases(String a, Principal[] i) { return null; }
            public String chooseServerAlias(String a, Principal[] i, Socket s) { return null; }
            public X509Certificate[] getCertificateChain(String a) { return chain; }
            public PrivateKey getPrivateKey(String a) { return key; }
        };
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(new KeyManager[]{km}, new TrustManager[]{ new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String a) {}
            public void checkServerTrusted(X509Certificate[] c, String a) {}
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        } }, null);
        List<String> tryHosts = new ArrayList<>();
        // Non-loopback addresses (not starting "127.") are tried first and loopback ones last,
        // with duplicates removed; each attempt has a 3-second connect timeout.
        for (String h : hosts) if (!h.startsWith("127.") && !tryHosts.contains(h)) tryHosts.add(h);
        for (String h : hosts) if (!tryHosts.contains(h)) tryHosts.add(h);
        android.util.Log.i("ZidRemote", "connect " + port + " " + tryHosts);
        Socket tcp = null; IOException lastError = null;
        for (String h : tryHosts) {
            Socket s = new Socket();
            try {
                s.connect(new InetSocketAddress(h, port), 3000);
                tcp = s;
                // The address that worked is remembered in memory and in the store, and is used as
                // the peer name for TLS below.
                if (!h.equals(host)) { host = h; store.put("tv_host", h); }
                break;
            } catch (IOException e) {
                lastError = e;
                try { s.close(); } catch (IOException ignored) {}
            }
        }
        // If the host list is empty there is no last error, so a plain "no host" exception is
        // thrown.
        if (tcp == null) throw lastError == null ? new IOException("no host") : lastError;
        tcp.setTcpNoDelay(true);
        tcp.setKeepAlive(true);
        // autoClose is true, so closing the TLS socket also closes the TCP socket beneath it.
        SSLSocket s = (SSLSocket) ctx.getSocketFactory().createSocket(tcp, host, port, true);
        // Pairing reads time out after 2 minutes, while the remote session blocks without a
        // timeout and is ended only by closing the socket.
        s.setSoTimeout(port == 6467 ? 120000 : 0);
        // The socket is closed if the handshake fails, so callers only ever receive a connected
        // TLS socket.
        try { s.startHandshake(); } catch (IOException e) { s.close(); throw e; }
        return s;
    }

    private synchronized void ensureIdentity() throws Exception {
        // Synchronized, and only runs when either stored value is missing, so the key pair and
        // certificate are made once and then reused.
        if (store.get("tv_key") != null && store.get("tv_cert") != null) return;
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA"); gen.initialize(2048);
        KeyPair kp = gen.generateKeyPair();
        // The subject and the issuer are the same single-attribute name, which makes the
        // certificate self-issued.
        byte[] name = seq(set(seq(der(0x06, new byte[]{0x55, 0x04, 0x03}), der(0x0C, "atvremote".getBytes("UTF-8")))));
        byte[] alg = seq(der(0x06, new byte[]{0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x01, 0x01, 0x0B}), new byte[]{0x05, 0x00});
        SimpleDateFormat t = new SimpleDateFormat("yyMMddHHmmss'Z'", Locale.US); t.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Fields in order: explicit version, positive serial from 8 bytes, signature algorithm,
        // issuer, validity, subject and the public key's encoded form. The validity starts one day
        // (86400000 ms) in the past and ends at a fixed UTCTime string.
        byte[] tbs = seq(der(0xA0, der(0x02, new byte[]{2})),
                der(0x02, signedBytes(new BigInteger(1, Curve25519.random(8)))),
                alg, name,
                seq(der(0x17, t.format(new Date(System.currentTimeMillis() - 86400000)).getBytes()),
                    der(0x17, "491231235959Z".getBytes())),
                name, kp.getPublic().getEncoded());
        Signature sig = Signature.getInstance("SHA256withRSA"); sig.initSign(kp.getPrivate()); sig.update(tbs);
        byte[] s = sig.sign();
        // The BIT STRING body needs a leading unused-bits count, here 0, ahead of the signature
        // bytes.
        byte[] bits = new byte[s.length + 1]; System.arraycopy(s, 0, bits, 1, s.length);
        byte[] cert = seq(tbs, alg, der(0x03, bits));
        // The parsed result is discarded; the point is to throw on a malformed encoding before
        // anything is stored.
        CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert));
        store.put("tv_key", HomeKit.hex(kp.getPrivate().getEncoded()));
        store.put("tv_cert", HomeKit.hex(cert));
        // A new key changes the client modulus in the pairing hash, so any earlier pairing no
        // longer applies.
        store.put("tv_paired", "0");
    }
    private PrivateKey privateKey() throws Exception { ensureIdentity();
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(HomeKit.unhex(store.get("tv_key")))); }
    private X509Certificate certificate() throws Exception { ensureIdentity();
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(HomeKit.unhex(store.get("tv_cert")))); }
    /**
     * BigInteger's two's-complement form adds a leading 0 when the top bit is set, keeping the DER
     * INTEGER positive.
     */
    private static byte[] signedBytes(BigInteger v) {
        return v.toByteArray();
    }

    // tiny ASN.1 DER builder (self-signed cert only)
    private static byte[] seq(byte[]... c) { return der(0x30, c); }
    private static byte[] set(byte[]... c) { return der(0x31, c); }
    /**
     * Concatenates the children and prefixes the tag and the DER length. Lengths under 128 use one
     * byte; otherwise 0x81, 0x82 or 0x83 is followed by 1–3 length bytes, so a 300-byte body gets
     * 82 01 2C.
     */
    private static byte[] der(int tag, byte[]... c) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] x : c) body.write(x, 0, x.length);
        int len = body.size();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(tag);
        if (len < 128) o.write(len);
        else if (len < 256) { o.write(0x81); o.write(len); }
        else if (len < 65536) { o.write(0x82); o.write(len >> 8); o.write(len & 0xff); }
        else { o.write(0x83); o.write(len >> 16); o.write((len >> 8) & 0xff); o.write(len & 0xff); }
        byte[] b = body.toByteArray(); o.write(b, 0, b.length);
        return o.toByteArray();
    }

    // key codes
    static final int KEY_HOME = 3, KEY_BACK = 4, KEY_UP = 19, KEY_DOWN = 20, KEY_LEFT = 21,
            KEY_RIGHT = 22, KEY_CENTER = 23, KEY_VOLUME_UP = 24, KEY_VOLUME_DOWN = 25, KEY_POWER = 26,
            KEY_PLAY_PAUSE = 85, KEY_FAST_FORWARD = 90, KEY_REWIND = 89, KEY_NEXT = 87,
            KEY_PREVIOUS = 88, KEY_MUTE = 164, KEY_INFO = 165, KEY_SLEEP = 223, KEY_WAKEUP = 224;

    // ── minimal protobuf encoding ──────────────────────────────────────────────────────────────

    static final class Proto {
        private final ByteArrayOutputStream b = new ByteArrayOutputStream();

        /**
         * The tag is field << 3 with the wire type in the low bits: 0 for varints, and 2 in
         * bytes() for length-delimited values. Field 10 as a message therefore starts with 0x52.
         */
        Proto num(int field, long v) { varint(b, ((long) field << 3) | 0); varint(b, v); return this; }
        Proto bytes(int field, byte[] v) { varint(b, ((long) field << 3) | 2); varint(b, v.length); b.write(v, 0, v.length); return this; }
        /**
         * If encoding throws, the field is left out and the builder is returned unchanged.
         */
        Proto str(int field, String v) { try { return bytes(field, v.getBytes("UTF-8")); } catch (Exception e) { return this; } }
        Proto msg(int field, Proto m) { return bytes(field, m.bytes()); }
        byte[] bytes() { return b.toByteArray(); }

        static void varint(ByteArrayOutputStream b, long v) {
            // Emits 7 bits per byte, low bits first, with the high bit set on every byte except
            // the last. The unsigned shift means a negative value takes ten bytes instead of
            // looping forever.
            while ((v & ~0x7fL) != 0) { b.write((int) ((v & 0x7f) | 0x80)); v >>>= 7; }
            b.write((int) v);
        }
        /** Entries are {field, 0, value, 0} for varint fields and {field, 2, offset, length} for length-delimited ones. */
        static List<long[]> fields(byte[] m) {
            // Only the top level is parsed; nested messages are read by passing sub() output back
            // in. Wire types 5 and 1 are skipped by their fixed width, and any other wire type
            // stops parsing.
            List<long[]> out = new ArrayList<>(); int i = 0;
            try {
                while (i < m.length) {
                    long[] t = readVarint(m, i); long tag = t[0]; i = (int) t[1];
                    int field = (int) (tag >>> 3), wire = (int) (tag & 7);
                    if (wire == 0) { long[] v = readVarint(m, i); out.add(new long[]{field, 0, v[0], 0}); i = (int) v[1]; }
                    else if (wire == 2) { long[] l = readVarint(m, i); int start = (int) l[1]; out.add(new long[]{field, 2, start, l[0]}); i = start + (int) l[0]; }
                    else if (wire == 5) { i += 4; }
                    else if (wire == 1) { i += 8; }
                    else break;
                }
            } catch (RuntimeException ignored) {}
            return out;
        }
        static boolean has(List<long[]> f, int field) { for (long[] x : f) if (x[0] == field) return true; return false; }
        /**
         * Takes the first varint match only and returns -1 when none exists, so callers compare
         * against expected values instead of testing for absence.
         */
        static long num(byte[] m, List<long[]> f, int field) { for (long[] x : f) if (x[0] == field && x[1] == 0) return x[2]; return -1; }
        /**
         * Returns a copy of the first length-delimited match, or null if the field is missing or
         * only present as a varint.
         */
        static byte[] sub(byte[] m, List<long[]> f, int field) { for (long[] x : f) if (x[0] == field && x[1] == 2) { byte[] r = new byte[(int) x[3]]; System.arraycopy(m, (int) x[2], r, 0, r.length); return r; } return null; }
        /**
         * Returns the value together with the index just after it, so callers can keep walking the
         * buffer.
         */
        private static long[] readVarint(byte[] m, int i) {
            long v = 0; int shift = 0;
            while (true) { int c = m[i++] & 0xff; v |= (long) (c & 0x7f) << shift; if ((c & 0x80) == 0) break; shift += 7; }
            return new long[]{v, i};
        }
    }
}
