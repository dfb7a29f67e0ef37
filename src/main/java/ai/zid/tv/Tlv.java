/*
 * Builds TLV8 byte streams by chaining put and separator calls onto one growing buffer, which
 * bytes returns. read parses a received blob into a map keyed by type in arrival order, and num
 * reads a one-byte value from that map.
 */
package ai.zid.tv;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * HAP TLV8 codec: repeated [type][len][value] records, len ≤ 255, with
 * values longer than 255 bytes split across consecutive same-type records.
 */
final class Tlv {

    static final int METHOD = 0x00;
    static final int IDENTIFIER = 0x01;
    static final int SALT = 0x02;
    static final int PUBLIC_KEY = 0x03;
    static final int PROOF = 0x04;
    static final int ENCRYPTED = 0x05;
    static final int STATE = 0x06;
    static final int SIGNATURE = 0x0A;
    static final int PERMISSIONS = 0x0B;
    static final int SEPARATOR = 0xFF;
    static final int ERROR = 0x07;

    static final int E_UNKNOWN = 0x01;
    static final int E_AUTH = 0x02;
    static final int E_BACKOFF = 0x03;
    static final int E_MAX_PEERS = 0x04;
    static final int E_MAX_TRIES = 0x05;
    static final int E_UNAVAILABLE = 0x06;
    static final int E_BUSY = 0x07;

    private final java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();

    Tlv put(int type, byte[] value) {
        int pos = 0;
        // The do-while means an empty value still writes one zero-length record, while a 300-byte
        // value becomes records of 255 and 45 bytes.
        do {
            int len = Math.min(255, value.length - pos);
            out.write(type);
            out.write(len);
            out.write(value, pos, len);
            pos += len;
        } while (pos < value.length);
        return this;
    }

    Tlv put(int type, int value) {
        // Only the low byte of value is kept.
        return put(type, new byte[]{(byte) value});
    }

    Tlv put(int type, String value) {
        try {
            return put(type, value.getBytes("UTF-8"));
        } catch (Exception e) {
            return this;
        }
    }

    Tlv separator() {
        // A separator record has type 0xFF, length 0 and no value.
        out.write(SEPARATOR);
        out.write(0);
        return this;
    }

    byte[] bytes() {
        return out.toByteArray();
    }

    /** Parses a TLV blob, joining consecutive same-type records. */
    static Map<Integer, byte[]> read(byte[] data) {
        Map<Integer, byte[]> map = new LinkedHashMap<>();
        int pos = 0, lastType = -1;
        while (pos + 2 <= data.length) {
            int type = data[pos] & 0xFF;
            int len = data[pos + 1] & 0xFF;
            // A truncated trailing record ends parsing, and the records before it are kept.
            if (pos + 2 + len > data.length) break;
            byte[] chunk = new byte[len];
            System.arraycopy(data, pos + 2, chunk, 0, len);
            // Chunks join only when the immediately preceding record had the same type; a repeat
            // after another type replaces the earlier value.
            if (type == lastType && map.get(type) != null) {
                byte[] joined = new byte[map.get(type).length + len];
                System.arraycopy(map.get(type), 0, joined, 0, map.get(type).length);
                System.arraycopy(chunk, 0, joined, map.get(type).length, len);
                chunk = joined;
            }
            map.put(type, chunk);
            lastType = type;
            pos += 2 + len;
        }
        return map;
    }

    static int num(Map<Integer, byte[]> m, int type) {
        byte[] v = m.get(type);
        // Returns -1 when the type is absent or its value is empty; only the first byte is read.
        return v != null && v.length != 0 ? (v[0] & 0xFF) : -1;
    }
}
