package ai.zid.tv;

import android.content.Context;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

/**
 * An adb client to the TV's own adbd over network debugging on loopback (127.0.0.1:5555), used to
 * send key events and text. Its RSA key is made once and kept in the app's files.
 */
final class Adb {

    private static final int CNXN = 0x4e584e43, AUTH = 0x48545541, OPEN = 0x4e45504f,
            OKAY = 0x59414b4f, CLSE = 0x45534c43, WRTE = 0x45545257;
    // DigestInfo of a SHA-1 digest: adbd checks the token as one.
    private static final byte[] SHA1_INFO = { 0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e,
            0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14 };

    private final Context context;
    private final Object lock = new Object();
    // Local stream id -> 0 while opening, the remote id once open, -1 when refused.
    private final Map<Integer, Integer> streams = new HashMap<>();
    private volatile boolean ready, asking, refused;
    private volatile OutputStream out;
    private Thread worker;
    private boolean kicked;
    private int nextId = 1;
    private int cmd, arg0, arg1; private byte[] data;  // the message last read, worker thread only

    Adb(Context context) { this.context = context; }

    boolean ready()   { return ready; }
    boolean asking()  { return asking; }
    boolean refused() { return refused; }

    synchronized void start() {
        if (worker != null) return;
        worker = new Thread(new Runnable() { public void run() { loop(); } }, "adb");
        worker.setDaemon(true);
        worker.start();
    }

    /** Retries now instead of after the wait. */
    void kick() { synchronized (lock) { kicked = true; lock.notifyAll(); } }

    boolean key(int code) { return shell("input keyevent " + code); }

    /** input text reads %s as a space; the rest is single-quoted for the shell. */
    boolean text(String s) {
        return shell("input text '" + s.replace("'", "'\\''").replace(" ", "%s") + "'");
    }

    private void loop() {
        while (true) {
            long wait = 5000;
            Socket s = new Socket();
            try {
                s.connect(new InetSocketAddress("127.0.0.1", 5555), 3000);
                session(s);
            } catch (ConnectException e) {
                refused = true;                 // network debugging is off
            } catch (Exception e) {
                // Closed or no answer while the TV asked: the prompt was declined.
                if (asking) { refused = true; wait = 60000; }
                else if (ready) wait = 1000;
            }
            try { s.close(); } catch (IOException ignored) {}
            ready = false; asking = false; out = null;
            synchronized (lock) {
                try { if (!kicked) lock.wait(wait); } catch (InterruptedException e) { return; }
                kicked = false;
            }
        }
    }

    private void session(Socket s) throws Exception {
        s.setSoTimeout(10000);
        DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
        out = s.getOutputStream();
        RSAPrivateCrtKey k = privateKey();
        send(CNXN, 0x01000001, 256 * 1024, "host::\0".getBytes(StandardCharsets.UTF_8));
        boolean signed = false;
        for (read(in); cmd != CNXN; read(in)) {
            if (cmd != AUTH || arg0 != 1) continue;
            if (!signed) {
                Signature sig = Signature.getInstance("NONEwithRSA");
                sig.initSign(k); sig.update(SHA1_INFO); sig.update(data);
                send(AUTH, 2, 0, sig.sign());
                signed = true;
            } else {
                // The signature was not accepted: offer the key, and the TV asks the user.
                send(AUTH, 3, 0, publicKey(k));
                asking = true;
                s.setSoTimeout(60000);
            }
        }
        s.setSoTimeout(0);
        asking = false; refused = false; ready = true;
        while (true) {
            read(in);
            if (cmd == OKAY) {
                synchronized (lock) {
                    if (streams.containsKey(arg1)) { streams.put(arg1, arg0); lock.notifyAll(); }
                }
            } else if (cmd == WRTE) {
                send(OKAY, arg1, arg0, new byte[0]);
            } else if (cmd == CLSE) {
                synchronized (lock) {
                    Integer v = streams.get(arg1);
                    if (v != null && v == 0) { streams.put(arg1, -1); lock.notifyAll(); }
                }
                if (arg0 != 0) send(CLSE, arg1, arg0, new byte[0]);
            }
        }
    }

    /** Opens a shell: stream for the command; true once adbd accepted it. */
    private boolean shell(String command) {
        if (!ready) return false;
        int id;
        synchronized (lock) { id = nextId++; streams.put(id, 0); }
        try {
            send(OPEN, id, 0, ("shell:" + command + "\0").getBytes(StandardCharsets.UTF_8));
            synchronized (lock) {
                long end = System.currentTimeMillis() + 3000, left;
                while (streams.get(id) == 0 && (left = end - System.currentTimeMillis()) > 0)
                    lock.wait(left);
                return streams.get(id) > 0;
            }
        } catch (Exception e) {
            return false;
        } finally {
            synchronized (lock) { streams.remove(id); }
        }
    }

    private void read(DataInputStream in) throws IOException {
        byte[] h = new byte[24];
        in.readFully(h);
        ByteBuffer b = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN);
        cmd = b.getInt(); arg0 = b.getInt(); arg1 = b.getInt();
        data = new byte[b.getInt()];
        in.readFully(data);
    }

    private void send(int cmd, int a0, int a1, byte[] payload) throws IOException {
        OutputStream o = out;
        if (o == null) throw new IOException("adb: not connected");
        int sum = 0;
        for (byte x : payload) sum += x & 0xff;
        ByteBuffer b = ByteBuffer.allocate(24 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(cmd).putInt(a0).putInt(a1).putInt(payload.length).putInt(sum).putInt(~cmd).put(payload);
        synchronized (o) { o.write(b.array()); o.flush(); }
    }

    /** The key kept in the app's files, made on first use. */
    private RSAPrivateCrtKey privateKey() throws Exception {
        File keyFile = new File(context.getFilesDir(), "adbkey");
        if (!keyFile.exists()) {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            FileOutputStream f = new FileOutputStream(keyFile);
            try { f.write(g.generateKeyPair().getPrivate().getEncoded()); } finally { f.close(); }
        }
        byte[] b = new byte[(int) keyFile.length()];
        DataInputStream f = new DataInputStream(new FileInputStream(keyFile));
        try { f.readFully(b); } finally { f.close(); }
        return (RSAPrivateCrtKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(b));
    }

    /** adb's public key format: base64 of the Android RSA key struct, then " user@host". */
    private static byte[] publicKey(RSAPrivateCrtKey k) {
        BigInteger n = k.getModulus(), r32 = BigInteger.ONE.shiftLeft(32);
        ByteBuffer b = ByteBuffer.allocate(524).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(64);                                              // modulus length in words
        b.putInt(n.mod(r32).modInverse(r32).negate().intValue());  // n0inv = -1 / n[0] mod 2^32
        b.put(littleEndian(n));
        b.put(littleEndian(BigInteger.ONE.shiftLeft(4096).mod(n)));  // rr = (2^2048)^2 mod n
        b.putInt(k.getPublicExponent().intValue());
        return (Base64.encodeToString(b.array(), Base64.NO_WRAP) + " zidtv@tv\0")
                .getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] littleEndian(BigInteger v) {
        byte[] be = v.toByteArray(), le = new byte[256];
        for (int i = 0; i < 256 && i < be.length; i++) le[i] = be[be.length - 1 - i];
        return le;
    }
}
