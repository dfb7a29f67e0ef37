/*
 * Runs one server-side SRP-6a exchange over the fixed group N, G with SHA-512. The constructor
 * draws a random salt and secret, derives the verifier from the PIN and computes the 384-byte
 * public value B. verify then takes the client's A and proof M1, and only on success fills the
 * session key and server proof, which stay null before that. sha and hkdf are stateless helpers,
 * while strip and pad fix the byte forms that numbers take inside hashes.
 */
package ai.zid.tv;

import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Server side of HAP pair-setup: SRP-6a with SHA-512 and the RFC 5054
 * 3072-bit group, username "Pair-Setup".
 */
final class Srp {

    private static final String USER = "Pair-Setup";
    static final BigInteger N = new BigInteger(
        "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74"
            + "020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F1437"
            + "4FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED"
            + "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF05"
            + "98DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB"
            + "9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3B"
            + "E39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF695581718"
            + "3995497CEA956AE515D2261898FA051015728E5A8AAAC42DAD33170D04507A33"
            + "A85521ABDF1CBA64ECFB850458DBEF0A8AEA71575D060C7DB3970F85A6E1E4C7"
            + "ABF5AE8CDB0933D71E8C94E04A25619DCEE3D2261AD2EE6BF12FFA06D98A0864"
            + "D87602733EC86A64521F2B18177B200CBBE117577A615D6C770988C0BAD946E2"
            + "08E24FA074E5AB3143DB5BFCE0FD108E4B82D120A93AD2CAFFFFFFFFFFFFFFFF",
        16);
    static final BigInteger G = BigInteger.valueOf(5);
    private static final int LEN = 384;

    final byte[] salt = Curve25519.random(16);
    final byte[] publicKey;
    private final BigInteger verifier;
    private final BigInteger serverSecret;
    private byte[] key;
    private byte[] proof;

    Srp(String pin) {
        // x = H(salt | H("Pair-Setup:" + pin)), read as an unsigned big-endian integer.
        byte[] hashed = sha(salt, sha((USER + ":" + pin).getBytes()));
        BigInteger x = new BigInteger(1, hashed);
        verifier = G.modPow(x, N);
        serverSecret = new BigInteger(1, Curve25519.random(32));
        // k = H(pad(N) | pad(G)), with G left-padded to 384 bytes.
        BigInteger k = new BigInteger(1, sha(pad(N), pad(G)));
        // B = k·v + g^b mod N, stored padded to 384 bytes.
        BigInteger serverPublic = k.multiply(verifier).add(G.modPow(serverSecret, N)).mod(N);
        publicKey = pad(serverPublic);
    }

    /** Verifies the client proof M1 and derives K + M2; false = wrong PIN. */
    boolean verify(byte[] clientPublic, byte[] clientProof) {
        BigInteger a = new BigInteger(1, clientPublic);
        if (a.mod(N).signum() == 0) return false;
        byte[] paddedA = pad(a);             /* pad(A) also feeds hash(A,B) */
        BigInteger u = new BigInteger(1, sha(paddedA, publicKey));
        // S = (A · v^u)^b mod N; the session key K is H(pad(S)).
        BigInteger shared = a.multiply(verifier.modPow(u, N)).modPow(serverSecret, N);
        byte[] sessionKey = sha(pad(shared));
        // For M1, N and g are hashed in minimal form (g as the single byte 5), unlike the padded
        // forms used for k and u; M1 = H(H(N) xor H(g) | H(user) | salt | A | B | K).
        byte[] nd = sha(strip(N));
        byte[] gd = sha(strip(G));
        byte[] ngXor = new byte[nd.length];
        for (int i = 0; i < nd.length; i++) ngXor[i] = (byte) (nd[i] ^ gd[i]);
        byte[] expected = sha(ngXor, sha(USER.getBytes()), salt, paddedA, publicKey, sessionKey);
        // isEqual takes time independent of where the bytes differ, and a length mismatch also
        // fails.
        if (!java.security.MessageDigest.isEqual(expected, clientProof)) return false;
        key = sessionKey;
        // M2 = H(A | M1 | K).
        proof = sha(paddedA, clientProof, sessionKey);
        return true;
    }

    byte[] sessionKey() { return key; }

    byte[] serverProof() { return proof; }

    static byte[] sha(byte[]... parts) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            for (byte[] p : parts) md.update(p);
            return md.digest();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** HKDF-SHA-512 to 32 bytes (salt, info). */
    static byte[] hkdf(byte[] ikm, String hapSalt, String info) {
        try {
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA512");
            // Extract step: PRK = HMAC(salt, ikm). The expand step computes the single block T(1)
            // = HMAC(PRK, info | 0x01) and returns its first 32 of 64 bytes.
            mac.init(new javax.crypto.spec.SecretKeySpec(hapSalt.getBytes("UTF-8"), "HmacSHA512"));
            byte[] prk = mac.doFinal(ikm);
            mac.init(new javax.crypto.spec.SecretKeySpec(prk, "HmacSHA512"));
            mac.update(info.getBytes("UTF-8"));
            mac.update((byte) 1);
            byte[] okm = mac.doFinal();
            byte[] out = new byte[32];
            System.arraycopy(okm, 0, out, 0, 32);
            return out;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Minimal big-endian magnitude (no sign byte). */
    private static byte[] strip(BigInteger v) {
        byte[] b = v.toByteArray();
        // toByteArray prepends a zero sign byte when the top bit is set: N begins with 0xFF, so it
        // yields 385 bytes and strip returns 384.
        if (b.length > 1 && b[0] == 0) {
            byte[] t = new byte[b.length - 1];
            System.arraycopy(b, 1, t, 0, t.length);
            return t;
        }
        return b;
    }

    /** Left-pads the magnitude to the group size. */
    private static byte[] pad(BigInteger v) {
        byte[] b = strip(v);
        byte[] out = new byte[LEN];
        // Right-aligns the magnitude, so G becomes 383 zero bytes followed by 0x05.
        System.arraycopy(b, 0, out, LEN - b.length, b.length);
        return out;
    }
}
