package ai.zid.tv;

import org.bouncycastle.math.ec.rfc7748.X25519;

import java.security.SecureRandom;

/** Random bytes, and X25519 key agreement (BouncyCastle) for HomeKit pair-verify. */
final class Curve25519 {
    private static final SecureRandom RANDOM = new SecureRandom();

    static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    static byte[] publicKey(byte[] secret) {
        byte[] p = new byte[32];
        X25519.scalarMultBase(secret, 0, p, 0);
        return p;
    }

    /** The shared secret, or null when the peer's key gives all zeros. */
    static byte[] shared(byte[] secret, byte[] peer) {
        byte[] s = new byte[32];
        return X25519.calculateAgreement(secret, 0, peer, 0, s, 0) ? s : null;
    }
}
