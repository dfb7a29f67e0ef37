package ai.zid.tv.stubs;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Stand-in for the TV's own adbd with network debugging on (a device part): listens on loopback,
 * does adb's handshake and key check, shows (prints) the "allow debugging?" prompt for a new key,
 * keeps it open a few seconds and answers as started (allow or deny), remembers allowed keys for
 * the life of the JVM, and prints each shell command (the app's `input ...`) it is given. `input keyevent N`
 * and `input text 'S'` are handed to the TV as the lines `key N` and `input text S`, so they reach the screen.
 */
public final class Adbd {

    static final int CNXN = 0x4e584e43, AUTH = 0x48545541, OPEN = 0x4e45504f,
            OKAY = 0x59414b4f, CLSE = 0x45534c43, WRTE = 0x45545257;
    static final byte[] SHA1_INFO = { 0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e,
            0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14 };
    static final long PROMPT_MILLIS = 3000;

    // Keys allowed ("Always allow from this computer"), as sent by the client.
    private static final Set<String> allowed = ConcurrentHashMap.newKeySet();

    /** Every shell command received, in order. */
    public final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
    private final boolean allow;
    private final Consumer<String> tv;
    private final ServerSocket server;
    private final List<Socket> open = Collections.synchronizedList(new ArrayList<Socket>());
    private Thread accepting;

    private Adbd(int port, boolean allow, Consumer<String> tv) throws IOException {
        this.allow = allow;
        this.tv = tv;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new java.net.InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 8);
    }

    /**
     * Starts listening on 127.0.0.1:port; allow says how the prompt for a new key is answered; {@code tv}
     * (may be null) gets the input commands as the TV's lines.
     */
    public static Adbd start(int port, boolean allow, Consumer<String> tv) throws IOException {
        final Adbd d = new Adbd(port, allow, tv);
        Thread t = new Thread(new Runnable() { public void run() { d.accept(); } }, "adbd");
        t.setDaemon(true);
        t.start();
        d.accepting = t;
        System.out.println("adbd: listening on 127.0.0.1:" + port + ", prompt answers "
                + (allow ? "allow" : "deny"));
        return d;
    }

    /** Closes the listener and every connection; the port is free again when it returns. */
    public void stop() {
        try { server.close(); } catch (IOException ignored) {}
        // The listener is only let go once the thread blocked in accept has woken from it.
        try { accepting.join(5000); } catch (InterruptedException ignored) {}
        synchronized (open) {
            for (Socket s : open) try { s.close(); } catch (IOException ignored) {}
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                final Socket s = server.accept();
                open.add(s);
                new Thread(new Runnable() { public void run() { serve(s); } }, "adbd-conn").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            OutputStream out = s.getOutputStream();
            Msg m = read(in);
            if (m.cmd != CNXN) return;
            byte[] token = token();
            send(out, AUTH, 1, 0, token);
            while (true) {
                m = read(in);
                if (m.cmd != AUTH) continue;
                if (m.arg0 == 2) {
                    if (signedByAllowedKey(token, m.data)) break;
                    token = token();
                    send(out, AUTH, 1, 0, token);
                } else if (m.arg0 == 3) {
                    String key = new String(m.data, StandardCharsets.UTF_8).replace("\0", "");
                    parse(key);  // a malformed key throws and drops the connection
                    System.out.println("adbd: Allow USB debugging? " + key.substring(key.indexOf(' ') + 1)
                            + ", RSA key fingerprint " + fingerprint(key) + ". [Always allow] (answering "
                            + (allow ? "Allow" : "Deny") + " in " + PROMPT_MILLIS / 1000 + " s)");
                    Thread.sleep(PROMPT_MILLIS);
                    if (!allow) { System.out.println("adbd: debugging denied"); return; }
                    allowed.add(key);
                    System.out.println("adbd: debugging allowed");
                    break;
                }
            }
            send(out, CNXN, 0x01000001, 256 * 1024,
                    "device::ro.product.name=tv;ro.product.model=TV;features=shell_v2\0"
                            .getBytes(StandardCharsets.UTF_8));
            int nextId = 1;
            while (true) {
                m = read(in);
                if (m.cmd == OPEN) {
                    String service = new String(m.data, StandardCharsets.UTF_8).replace("\0", "");
                    if (!service.startsWith("shell:")) { send(out, CLSE, 0, m.arg0, new byte[0]); continue; }
                    String command = service.substring(6);
                    System.out.println("adbd: " + command);
                    seen.add(command);
                    if (tv != null && command.startsWith("input keyevent ")) tv.accept("key " + command.substring(15));
                    // input reads %s as a space; the text is single-quoted for the shell. It types through the
                    // virtual keyboard's key map, which has no keys beyond ASCII: other text fails and types nothing.
                    if (command.startsWith("input text '") && !command.chars().allMatch(c -> c < 0x7F))
                        System.out.println("adbd: input text failed: no keys for that text");
                    else if (tv != null && command.startsWith("input text '")) tv.accept("input text " + command
                            .substring(12, command.length() - 1).replace("'\\''", "'").replace("%s", " "));
                    int id = nextId++;
                    send(out, OKAY, id, m.arg0, new byte[0]);
                    send(out, CLSE, id, m.arg0, new byte[0]);  // input writes nothing and ends
                } else if (m.cmd == WRTE) {
                    send(out, OKAY, m.arg1, m.arg0, new byte[0]);
                }
                // OKAY and the client's CLSE need no answer.
            }
        } catch (Exception e) {
            // The connection ended.
        } finally {
            open.remove(s);
            try { s.close(); } catch (IOException ignored) {}
        }
    }

    private static byte[] token() {
        byte[] t = new byte[20];
        new SecureRandom().nextBytes(t);
        return t;
    }

    private static String fingerprint(String key) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(
                Base64.getDecoder().decode(key.substring(0, key.indexOf(' '))));
        StringBuilder b = new StringBuilder();
        for (byte x : d) b.append(b.length() > 0 ? ":" : "").append(String.format("%02X", x));
        return b.toString();
    }

    /** Checks the signature over the token (PKCS#1 v1.5, SHA-1) against each allowed key. */
    private static boolean signedByAllowedKey(byte[] token, byte[] signature) throws Exception {
        for (String key : allowed) {
            Signature v = Signature.getInstance("NONEwithRSA");
            v.initVerify(parse(key));
            v.update(SHA1_INFO); v.update(token);
            if (v.verify(signature)) return true;
        }
        return false;
    }

    /** adb's key: base64 of {words, n0inv, modulus LE, rr LE, exponent}, a space and a name. */
    private static PublicKey parse(String key) throws Exception {
        ByteBuffer b = ByteBuffer.wrap(Base64.getDecoder().decode(key.substring(0, key.indexOf(' '))))
                .order(ByteOrder.LITTLE_ENDIAN);
        int words = b.getInt();
        b.getInt();
        byte[] n = new byte[words * 4];
        b.get(n);
        b.position(b.position() + words * 4);  // rr
        int e = b.getInt();
        for (int i = 0; i < n.length / 2; i++) { byte x = n[i]; n[i] = n[n.length - 1 - i]; n[n.length - 1 - i] = x; }
        return KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(new BigInteger(1, n), BigInteger.valueOf(e)));
    }

    static final class Msg { int cmd, arg0, arg1; byte[] data; }

    private static Msg read(DataInputStream in) throws IOException {
        byte[] h = new byte[24];
        in.readFully(h);
        ByteBuffer b = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN);
        Msg m = new Msg();
        m.cmd = b.getInt(); m.arg0 = b.getInt(); m.arg1 = b.getInt();
        int len = b.getInt(), sum = b.getInt(), magic = b.getInt();
        if (magic != ~m.cmd) throw new IOException("bad magic");
        m.data = new byte[len];
        in.readFully(m.data);
        for (byte x : m.data) sum -= x & 0xff;
        if (sum != 0) throw new IOException("bad checksum");
        return m;
    }

    private static void send(OutputStream out, int cmd, int a0, int a1, byte[] data) throws IOException {
        int sum = 0;
        for (byte x : data) sum += x & 0xff;
        ByteBuffer b = ByteBuffer.allocate(24 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(cmd).putInt(a0).putInt(a1).putInt(data.length).putInt(sum).putInt(~cmd).put(data);
        synchronized (out) { out.write(b.array()); out.flush(); }
    }
}
