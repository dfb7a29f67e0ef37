/*
 * Turns a string into a square grid of dark and light modules for a QR symbol. encode picks the
 * smallest version whose capacity fits the UTF-8 bytes, builds the padded data codewords, appends
 * interleaved Reed-Solomon error correction, draws the function patterns, then zigzags the
 * codeword bits into the remaining cells. The fixed matrix, filled by set, marks cells that
 * placement and masking must skip, so functions must run before place. Each of the eight masks is
 * then tried, scored by penalty and undone, and the lowest-scoring one is applied together with
 * its format bits.
 */
package ai.zid.tv;

import java.io.ByteArrayOutputStream;

/**
 * Minimal QR encoder: byte mode, error-correction level M, versions 1-6.
 * Zero dependencies.
 */
final class Qr {

    /* v1..v6: data capacity (bytes), ec codewords per block, number of blocks */
    private static final int[] DATA   = {0, 16, 28, 44, 64, 86, 108};
    /**
     * Index 0 is unused so these arrays are indexed by version directly; EC counts per block, so
     * version 6 appends 4 × 16 = 64 EC bytes to its 108 data bytes.
     */
    private static final int[] EC     = {0, 10, 16, 26, 18, 24, 16};
    private static final int[] BLOCKS = {0, 1, 1, 1, 2, 2, 4};

    /**
     * Side length in modules is 17 + 4 × version, e.g. 25 for version 2.
     */
    private final int size;
    private final boolean[][] dark;
    /**
     * True for cells written by set (function patterns and format areas); place and mask leave
     * these cells alone.
     */
    private final boolean[][] fixed;

    /** @return module matrix (true = dark), or null if text is too long. */
    static boolean[][] encode(String text) {
        byte[] d = text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        // Needs 4 mode bits, an 8-bit length and 8 bits per byte: a 20-byte text needs 172 bits,
        // over version 1's 128 but within version 2's 224. The largest accepted input is 106
        // bytes, since 12 + 848 = 860 ≤ 864.
        int version = 1;
        while (version <= 6 && (4 + 8 + d.length * 8) > DATA[version] * 8) version++;
        if (version > 6) return null;

        Qr q = new Qr(version);
        byte[] data = q.data(d, version);
        byte[] codewords = q.withEc(data, version);
        q.functions(version);
        q.place(codewords);

        int bestMask = 0;
        long best = Long.MAX_VALUE;
        // Masks flip only non-fixed cells, so applying one twice restores the placed data, and
        // format rewrites its own cells each round. The strict < keeps the lowest mask number on
        // ties.
        for (int m = 0; m < 8; m++) {
            q.mask(m);
            q.format(m);
            long p = q.penalty();
            if (p < best) { best = p; bestMask = m; }
            q.mask(m);                       /* XOR back: masks are involutions */
        }
        // After the loop the matrix is unmasked again, so the winner is reapplied here.
        q.mask(bestMask);
        q.format(bestMask);
        return q.dark;
    }

    private Qr(int version) {
        size = 17 + 4 * version;
        dark = new boolean[size][size];
        fixed = new boolean[size][size];
    }

    private byte[] data(byte[] d, int version) {
        int cap = DATA[version] * 8;
        Bits bits = new Bits();
        bits.add(0b0100, 4);
        bits.add(d.length, 8);
        for (byte b : d) bits.add(b & 0xFF, 8);
        // The terminator is up to four zero bits, fewer when capacity is nearly full; the next
        // line pads with zero bits to a byte boundary.
        bits.add(0, Math.min(4, cap - bits.len));
        bits.add(0, (8 - bits.len % 8) % 8);
        // XOR with 0xEC ^ 0x11 toggles pad between 0xEC and 0x11, so the pad bytes alternate
        // starting with 0xEC until the bit count reaches capacity.
        for (int pad = 0xEC; bits.len < cap; pad ^= 0xEC ^ 0x11) bits.add(pad, 8);
        // The length is now exactly cap bits and byte-aligned, so every byte has been flushed and
        // copyOf only sizes the array.
        return bits.bytes(DATA[version]);
    }

    /** Interleave data + Reed-Solomon EC blocks into the final codeword stream. */
    private byte[] withEc(byte[] data, int version) {
        int blocks = BLOCKS[version], ecLen = EC[version];
        // The data splits evenly: 32 bytes per block at version 4, 43 at version 5, 27 at version
        // 6.
        int per = DATA[version] / blocks;
        byte[] gen = generator(ecLen);
        byte[][] datas = new byte[blocks][], ecs = new byte[blocks][];
        for (int i = 0; i < blocks; i++) {
            datas[i] = java.util.Arrays.copyOfRange(data, i * per, (i + 1) * per);
            ecs[i] = remainder(datas[i], gen);
        }
        byte[] out = new byte[DATA[version] + blocks * ecLen];
        int p = 0;
        // Interleaves by column: byte i of every block, then EC byte i of every block; with one
        // block this is simply the data followed by its EC.
        for (int i = 0; i < per; i++)
            for (int b = 0; b < blocks; b++) out[p++] = datas[b][i];
        for (int i = 0; i < ecLen; i++)
            for (int b = 0; b < blocks; b++) out[p++] = ecs[b][i];
        return out;
    }

    private static int mul(int x, int y) {       /* GF(256), reducing poly 0x11D */
        int r = 0;
        for (int i = 7; i >= 0; i--) {
            // Shift-and-add over y from its top bit: when r's bit 7 is set the shift carries into
            // bit 8, and the XOR with 0x11D clears it, keeping r below 256 for x below 256.
            r = (r >>> 7) * 0x11D ^ (r << 1) ^ (((y >>> i) & 1) * x);
        }
        return r & 0xFF;
    }

    /**
     * Builds the product of (x + α^i) for i = 0..deg−1 with α = 2. Coefficients run from highest
     * to lowest power with the leading 1 left implicit, so g[deg−1] is the constant term; each
     * pass multiplies by (x + root) in place. For deg 1 the result is [1], meaning x + 1.
     */
    private static byte[] generator(int deg) {
        byte[] g = new byte[deg];
        g[deg - 1] = 1;
        int root = 1;
        for (int i = 0; i < deg; i++) {
            for (int j = 0; j < deg; j++) {
                g[j] = (byte) mul(g[j] & 0xFF, root);
                if (j + 1 < deg) g[j] ^= g[j + 1];
            }
            root = mul(root, 2);
        }
        return g;
    }

    /**
     * Divides the data polynomial by gen using a shift register: each data byte combines with the
     * leading remainder byte to give factor f, the register shifts left, and f × gen is XORed in,
     * leaving the ecLen EC bytes.
     */
    private static byte[] remainder(byte[] d, byte[] gen) {
        byte[] rem = new byte[gen.length];
        for (byte b : d) {
            int f = (b ^ rem[0]) & 0xFF;
            System.arraycopy(rem, 1, rem, 0, rem.length - 1);
            rem[rem.length - 1] = 0;
            for (int j = 0; j < rem.length; j++) rem[j] ^= (byte) mul(gen[j] & 0xFF, f);
        }
        return rem;
    }

    private void set(int x, int y, boolean on) {
        dark[y][x] = on;
        fixed[y][x] = true;
    }

    /** Timing patterns, finder patterns (+ separators), dark module, format reserve. */
    private void functions(int version) {
        // Timing lines fill row and column 6 end to end; the finders drawn afterwards overwrite
        // the parts they cover.
        for (int i = 0; i < size; i++) {
            set(6, i, i % 2 == 0);
            set(i, 6, i % 2 == 0);
        }
        finder(3, 3);
        finder(size - 4, 3);
        finder(3, size - 4);
        if (version >= 2) {
            /* single alignment pattern for v2-v6 at (size-7, size-7) */
            int c = (version == 2) ? 18 : (version == 3) ? 22
                : (version == 4) ? 26 : (version == 5) ? 30 : 34;
            // Ring distances 0 and 2 are dark and ring 1 is light.
            for (int dy = -2; dy <= 2; dy++)
                for (int dx = -2; dx <= 2; dx++)
                    set(c + dx, c + dy, Math.max(Math.abs(dx), Math.abs(dy)) != 1);
        }
        format(0);                            /* reserve format areas */
    }

    /**
     * Paints the 9×9 square around the centre by ring distance d: dark at 0, 1 and 3, light at 2
     * and at 4 (the separator). Off-grid cells are clipped, so the corner finders keep only the
     * separator sides that face into the symbol.
     */
    private void finder(int cx, int cy) {
        for (int dy = -4; dy <= 4; dy++)
            for (int dx = -4; dx <= 4; dx++) {
                int x = cx + dx, y = cy + dy;
                if (x < 0 || y < 0 || x >= size || y >= size) continue;
                int d = Math.max(Math.abs(dx), Math.abs(dy));
                set(x, y, d != 2 && d != 4);
            }
    }

    private void format(int mask) {
        // The five format data bits are just the mask number, with the level bits zero for M; ten
        // shift steps append the 10-bit BCH remainder, reducing whenever bit 9 is set.
        int fmt = 0, rem = mask;              /* BCH(15,5) over format data */
        for (int i = 0; i < 10; i++) rem = (rem >>> 9) * 0x537 ^ (rem << 1);
        fmt = ((mask << 10) | rem) ^ 0x5412;
        /* two copies of the 15 format bits, written explicitly by shape */
        for (int i = 0; i <= 5; i++) set(8, i, bit(fmt, i));
        set(8, 7, bit(fmt, 6));
        set(8, 8, bit(fmt, 7));
        set(7, 8, bit(fmt, 8));
        for (int i = 9; i < 15; i++) set(14 - i, 8, bit(fmt, i));
        for (int i = 0; i < 8; i++) set(size - 1 - i, 8, bit(fmt, i));
        for (int i = 8; i < 15; i++) set(8, size - 15 + i, bit(fmt, i));
        set(8, size - 8, true);               /* dark module */
    }

    private static boolean bit(int v, int i) { return ((v >>> i) & 1) != 0; }

    private void place(byte[] codewords) {
        int bit = 0, total = codewords.length * 8;
        // Column pairs run right to left, and column 6 holds timing, so the pair at 6 shifts to 5.
        // Direction alternates per pair: for size 25, right 24 goes up, 22 down, …, 8 up, then
        // after the shift 5 down, 3 up, 1 down.
        for (int right = size - 1; right >= 1; right -= 2) {
            if (right == 6) right = 5;
            for (int vert = 0; vert < size; vert++) {
                for (int j = 0; j < 2; j++) {
                    int x = right - j;
                    boolean up = ((right + 1) & 2) == 0;
                    int y = up ? size - 1 - vert : vert;
                    if (fixed[y][x]) continue;
                    // Cells left over once every bit is placed stay light, as initialised.
                    if (bit < total) {
                        dark[y][x] = bit(codewords[bit >>> 3], 7 - (bit & 7));
                        bit++;
                    }
                }
            }
        }
    }

    /**
     * Each case is one of the eight standard mask conditions, and flipping a cell twice restores
     * it.
     */
    private void mask(int m) {
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++) {
                if (fixed[y][x]) continue;
                boolean flip;
                switch (m) {
                    case 0: flip = (x + y) % 2 == 0; break;
                    case 1: flip = y % 2 == 0; break;
                    case 2: flip = x % 3 == 0; break;
                    case 3: flip = (x + y) % 3 == 0; break;
                    case 4: flip = (x / 3 + y / 2) % 2 == 0; break;
                    case 5: flip = (x * y % 2 + x * y % 3) == 0; break;
                    case 6: flip = (x * y % 2 + x * y % 3) % 2 == 0; break;
                    default: flip = ((x + y) % 2 + x * y % 3) % 2 == 0; break;
                }
                if (flip) dark[y][x] = !dark[y][x];
            }
    }

    private long penalty() {
        long score = 0;
        // A run of n ≥ 5 equal cells costs n − 2: 3 at the fifth cell plus 1 for each further one.
        for (int y = 0; y < size; y++)        /* runs of 5+ in rows */
            for (int x = 1, run = 1; x < size; x++) {
                if (dark[y][x] == dark[y][x - 1]) {
                    run++;
                    if (run == 5) score += 3; else if (run > 5) score++;
                } else run = 1;
            }
        for (int x = 0; x < size; x++)        /* runs of 5+ in columns */
            for (int y = 1, run = 1; y < size; y++) {
                if (dark[y][x] == dark[y - 1][x]) {
                    run++;
                    if (run == 5) score += 3; else if (run > 5) score++;
                } else run = 1;
            }
        // Each 2×2 square of one colour scores 3, and overlapping squares are counted separately.
        for (int y = 0; y < size - 1; y++)    /* 2x2 blocks */
            for (int x = 0; x < size - 1; x++) {
                boolean c = dark[y][x];
                if (c == dark[y][x + 1] && c == dark[y + 1][x] && c == dark[y + 1][x + 1]) score += 3;
            }
        int darkCount = 0, total = size * size;
        for (boolean[] row : dark) for (boolean b : row) if (b) darkCount++;
        // k is the dark share's distance from 50% in 5% steps, rounded up, minus one: for 265 dark
        // of 441 cells, |5300 − 4410| = 890, (890 + 440) / 441 = 3, so k = 2 and 20 is added.
        int k = Math.max(0, (Math.abs(darkCount * 20 - total * 10) + total - 1) / total - 1);
        return score + k * 10L;
    }

    /** Growable MSB-first bit buffer. */
    private static final class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        int len;
        private int cur;

        /**
         * Appends the low n bits of v, most significant first, and flushes each completed byte; a
         * trailing partial byte stays in cur and never reaches the output.
         */
        void add(int v, int n) {
            for (int i = n - 1; i >= 0; i--) {
                cur = (cur << 1) | ((v >>> i) & 1);
                if (++len % 8 == 0) { out.write(cur); cur = 0; }
            }
        }

        /**
         * Truncates or zero-pads the flushed bytes to target length.
         */
        byte[] bytes(int target) {
            byte[] b = out.toByteArray();
            return java.util.Arrays.copyOf(b, target);
        }
    }
}
