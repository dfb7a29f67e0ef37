package ai.zid.tv;

/** PLACEHOLDER (issue 6): X25519 and randomness; not written yet. */
final class Curve25519 {
    static byte[] random(int n) {
        byte[] b = new byte[n]; new java.security.SecureRandom().nextBytes(b); return b;
    }
}
