package ai.zid.tv;

/** PLACEHOLDER (issue 6): the HAP accessory server; not written yet. */
final class HomeKit {
    interface Store { String get(String key); void put(String key, String value); }
    interface Listener { void advertise(); void log(String line); }
    final String id = "";
    HomeKit(Store store, Listener listener) {}
    void start(int port) throws java.io.IOException { throw new java.io.IOException("HomeKit: issue 6"); }
    void stop() {}
    int port() { return 0; }
    int configNumber() { return 1; }
    boolean paired() { return false; }
    void resetPairings() {}
    static String hex(byte[] b) { throw new UnsupportedOperationException("HomeKit: issue 6"); }
    static byte[] unhex(String s) { throw new UnsupportedOperationException("HomeKit: issue 6"); }
}
