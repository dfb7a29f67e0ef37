/*
 * Stand-in for the TV's remote service (a device part of the TV), on loopback: Android TV remote pairing
 * over TLS on one port and the remote session on another, with a self-signed RSA certificate made at start
 * and the client's certificate asked for. It makes a pairing code from both keys, shows it (printed, and
 * handed to the listener so the host can put it on the TV's screen; null when it goes away), checks the
 * client's secret, lets only paired clients into the remote session, pings them, and prints each key and
 * presses it on the TV (handed on as the line `key N`).
 */
package ai.zid.tv.stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;

public final class RemoteService {

    /** Keys received over the remote session, in order. */
    public final BlockingQueue<Integer> keys = new LinkedBlockingQueue<>();

    private final SecureRandom random = new SecureRandom();
    /**
     * Pairings live only in memory for this object, so each start forgets every client paired
     * before, unlike a TV, which keeps them.
     */
    private final Set<String> paired = ConcurrentHashMap.newKeySet();
    private final Consumer<String> shown, tv;
    private final RSAPublicKey serverKey;
    private final SSLServerSocket pairing, remote;
    private volatile String code;
    private volatile boolean running = true;
    private final List<Thread> accepting = new ArrayList<>();

    private RemoteService(int pairingPort, int remotePort, Consumer<String> shown, Consumer<String> tv) throws Exception {
        this.shown = shown;
        this.tv = tv;
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA"); gen.initialize(2048);
        KeyPair kp = gen.generateKeyPair();
        serverKey = (RSAPublicKey) kp.getPublic();
        char[] pw = "stubs".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12"); ks.load(null, pw);
        // A new key pair and certificate are made at each start, so a client sees a different
        // server certificate every time, unlike a TV, whose certificate stays the same.
        ks.setKeyEntry("tv", kp.getPrivate(), pw, new X509Certificate[]{ certificate(kp) });
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), new TrustManager[]{ new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String a) {}
            public void checkServerTrusted(X509Certificate[] c, String a) {}
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        } }, null);
        pairing = listen(ctx, pairingPort);
        remote = listen(ctx, remotePort);
        serve(pairing, true);
        serve(remote, false);
        System.out.println("tv-remote: pairing on " + pairingPort + ", remote on " + remotePort);
    }

    /**
     * Starts the service; {@code shown} (may be null) gets each pairing code as it is shown, and null when it is
     * gone; {@code tv} (may be null) gets each key pressed in the remote session as the TV's line.
     */
    public static RemoteService start(int pairingPort, int remotePort, Consumer<String> shown, Consumer<String> tv)
            throws Exception {
        return new RemoteService(pairingPort, remotePort, shown, tv);
    }

    /** The pairing code on show now, or null. */
    public String code() { return code; }

    public void stop() {
        running = false;
        try { pairing.close(); } catch (IOException ignored) {}
        try { remote.close(); } catch (IOException ignored) {}
        // The ports are only let go once the threads blocked in accept have woken from it.
        for (Thread t : accepting) try { t.join(5000); } catch (InterruptedException ignored) {}
    }

    private static X509Certificate certificate(KeyPair kp) throws Exception {
        X500Name name = new X500Name("CN=tv-remote-stand-in");
        AlgorithmIdentifier alg = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
        long now = System.currentTimeMillis();
        V3TBSCertificateGenerator g = new V3TBSCertificateGenerator();
        g.setSerialNumber(new ASN1Integer(now));
        g.setIssuer(name); g.setSubject(name); g.setSignature(alg);
        g.setStartDate(new Time(new Date(now - 86400000L)));
        g.setEndDate(new Time(new Date(now + 3650L * 86400000L)));
        g.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(kp.getPublic().getEncoded()));
        TBSCertificate tbs = g.generateTBSCertificate();
        Signature sig = Signature.getInstance("SHA256withRSA");
        sig.initSign(kp.getPrivate()); sig.update(tbs.getEncoded(ASN1Encoding.DER));
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(tbs); v.add(alg); v.add(new DERBitString(sig.sign()));
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(new DERSequence(v).getEncoded(ASN1Encoding.DER)));
    }

    private static SSLServerSocket listen(SSLContext ctx, int port) throws IOException {
        SSLServerSocket s = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        s.setWantClientAuth(true);
        return s;
    }

    private void serve(final SSLServerSocket server, final boolean isPairing) {
        accepting.add(daemon(() -> {
            while (running) {
                final Socket c;
                try { c = server.accept(); } catch (IOException e) { break; }
                daemon(() -> {
                    try (SSLSocket s = (SSLSocket) c) {
                        s.startHandshake();
                        RSAPublicKey client = (RSAPublicKey) s.getSession().getPeerCertificates()[0].getPublicKey();
                        if (isPairing) pair(s, client); else session(s, client);
                    } catch (Exception e) {
                        if (running) System.out.println("tv-remote: connection ended: " + e);
                    }
                });
            }
        }));
    }

    private static Thread daemon(Runnable r) { Thread t = new Thread(r, "tv-remote-stand-in"); t.setDaemon(true); t.start(); return t; }

    // ── pairing: 10 -> 11, 20 -> 20, 30 -> 31 (the code is shown), 40 -> 41 when the secret is right ──

    private void pair(SSLSocket s, RSAPublicKey client) throws Exception {
        InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream();
        byte[] secret = null;
        try {
            for (byte[] m; (m = read(in)) != null; ) {
                Map<Integer, Object> f = fields(m);
                if (f.containsKey(10)) {
                    send(out, outer(200, 11, new byte[0]));
                } else if (f.containsKey(20)) {
                    // The client's options are not read; every options request gets this same
                    // fixed answer.
                    send(out, outer(200, 20, cat(len(1, cat(num(1, 3), num(2, 6))), num(3, 1))));
                } else if (f.containsKey(30)) {
                    byte[] c = new byte[3]; random.nextBytes(c);
                    secret = hash(client, c);
                    c[0] = secret[0];
                    show(String.format("%02X%02X%02X", c[0], c[1], c[2]));
                    send(out, outer(200, 31, new byte[0]));
                } else if (f.containsKey(40) && secret != null) {
                    Object got = fields((byte[]) f.get(40)).get(1);
                    if (got instanceof byte[] && MessageDigest.isEqual((byte[]) got, secret)) {
                        paired.add(id(client));
                        System.out.println("tv-remote: paired");
                        send(out, outer(200, 41, new byte[0]));
                    } else {
                        System.out.println("tv-remote: wrong secret");
                        send(out, outer(402, 0, null));
                    }
                    return;
                } else {
                    send(out, outer(400, 0, null));
                    return;
                }
            }
        } finally {
            if (secret != null) show(null);
        }
    }

    /** SHA-256 over the client's modulus and exponent, the server's, and the code's second and third bytes. */
    private byte[] hash(RSAPublicKey client, byte[] code) throws Exception {
        MessageDigest d = MessageDigest.getInstance("SHA-256");
        d.update(unsigned(client.getModulus())); d.update(unsigned(client.getPublicExponent()));
        d.update(unsigned(serverKey.getModulus())); d.update(unsigned(serverKey.getPublicExponent()));
        d.update(code, 1, 2);
        return d.digest();
    }

    private void show(String c) {
        code = c;
        if (c != null) System.out.println("tv-remote: pairing code " + c);
        if (shown != null) shown.accept(c);
    }

    // ── remote session: configure (1), set active (2), pings (8 -> 9), keys (10) ──

    private void session(final SSLSocket s, RSAPublicKey client) throws Exception {
        if (!paired.contains(id(client))) { System.out.println("tv-remote: unpaired client refused"); return; }
        final InputStream in = s.getInputStream(); final OutputStream out = s.getOutputStream();
        final long[] ping = {0, 0};   // last sent, last answered
        send(out, len(1, cat(num(1, 622), len(2, cat(str(1, "TV"), str(2, "stand-in"), num(3, 1), str(4, "1"))))));
        for (byte[] m; (m = read(in)) != null; ) {
            Map<Integer, Object> f = fields(m);
            if (f.containsKey(1)) {
                send(out, len(2, num(1, 622)));
            } else if (f.containsKey(2)) {
                System.out.println("tv-remote: remote session active");
                daemon(() -> {
                    try {
                        while (running && !s.isClosed()) {
                            Thread.sleep(5000);
                            synchronized (ping) { if (ping[0] != ping[1]) break; ping[0]++; }
                            send(out, len(8, num(1, ping[0])));
                        }
                    } catch (Exception ignored) {
                    }
                    try { s.close(); } catch (IOException ignored) {}
                });
            } else if (f.containsKey(9)) {
                Object v = fields((byte[]) f.get(9)).get(1);
                synchronized (ping) { if (v instanceof Long) ping[1] = (Long) v; }
            } else if (f.containsKey(10)) {
                Map<Integer, Object> k = fields((byte[]) f.get(10));
                Object code = k.get(1), dir = k.get(2);
                System.out.println("tv-remote: key " + code + " direction " + dir);
                // Keys of any direction other than the short press are only queued here and are
                // never pressed on the TV, unlike a TV, which also acts on long presses.
                if (code instanceof Long) keys.offer(((Long) code).intValue());
                // A short press (direction 3) is one press of the key on the TV.
                if (code instanceof Long && Long.valueOf(3).equals(dir) && tv != null) tv.accept("key " + code);
            }
        }
    }

    private static String id(RSAPublicKey k) { return Base64.getEncoder().encodeToString(k.getEncoded()); }

    private static byte[] unsigned(BigInteger v) {
        byte[] b = v.toByteArray();
        return b.length > 1 && b[0] == 0 ? java.util.Arrays.copyOfRange(b, 1, b.length) : b;
    }

    // ── framing: a varint length before each message; messages are protobuf fields ──

    /** Pairing messages carry protocol version 2 and a status, and the message in its own field. */
    private static byte[] outer(int status, int field, byte[] body) {
        return body == null ? cat(num(1, 2), num(2, status)) : cat(num(1, 2), num(2, status), len(field, body));
    }

    private static void send(OutputStream out, byte[] body) throws IOException {
        synchronized (out) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            varint(b, body.length); b.write(body, 0, body.length);
            out.write(b.toByteArray()); out.flush();
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        int n = 0;
        for (int shift = 0; ; shift += 7) {
            int b = in.read();
            if (b < 0 || shift > 28) return null;
            n |= (b & 0x7f) << shift;
            if ((b & 0x80) == 0) break;
        }
        byte[] m = in.readNBytes(n);
        return m.length == n ? m : null;
    }

    /** Field number to value: Long for varints, byte[] for length-delimited fields; the first of each number. */
    private static Map<Integer, Object> fields(byte[] m) {
        Map<Integer, Object> out = new HashMap<>();
        int[] at = {0};
        while (at[0] < m.length) {
            long tag = varint(m, at);
            int field = (int) (tag >>> 3), wire = (int) (tag & 7);
            Object v;
            if (wire == 0) v = varint(m, at);
            else if (wire == 2) { int n = (int) varint(m, at); v = java.util.Arrays.copyOfRange(m, at[0], at[0] + n); at[0] += n; }
            else break;
            // For a field sent twice the first value is kept, unlike protobuf, where the last
            // value of a singular field wins.
            out.putIfAbsent(field, v);
        }
        return out;
    }

    private static long varint(byte[] m, int[] at) {
        long v = 0;
        for (int shift = 0; at[0] < m.length; shift += 7) {
            int b = m[at[0]++] & 0xff;
            v |= (long) (b & 0x7f) << shift;
            if ((b & 0x80) == 0) break;
        }
        return v;
    }

    private static void varint(ByteArrayOutputStream b, long v) {
        while ((v & ~0x7fL) != 0) { b.write((int) ((v & 0x7f) | 0x80)); v >>>= 7; }
        b.write((int) v);
    }

    private static byte[] num(int field, long v) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        varint(b, (long) field << 3); varint(b, v);
        return b.toByteArray();
    }

    private static byte[] len(int field, byte[] body) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        varint(b, ((long) field << 3) | 2); varint(b, body.length); b.write(body, 0, body.length);
        return b.toByteArray();
    }

    private static byte[] str(int field, String s) { return len(field, s.getBytes(java.nio.charset.StandardCharsets.UTF_8)); }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (byte[] p : parts) b.write(p, 0, p.length);
        return b.toByteArray();
    }
}
