package ie.ucd.murmur;

import java.nio.charset.StandardCharsets;

/* Stand-in for ie.ucd.murmur's MurmurHash (stubs/, written here): MurmurHash3 x86_32 over the UTF-8 bytes of the text,
   with the fixed seed 0x9747b28c. */
public final class MurmurHash {
    private static final int SEED = 0x9747b28c;

    private MurmurHash() {
    }

    /**
     * This stub computes MurmurHash3 over UTF-8 bytes. The ie.ucd.murmur library's hash32 is
     * MurmurHash2, so the values here differ from the library's.
     */
    public static int hash32(String text) {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        int length = data.length;
        int h = SEED;
        int blocks = length / 4;
        for (int i = 0; i < blocks; i++) {
            int k = (data[4 * i] & 0xff) | (data[4 * i + 1] & 0xff) << 8 | (data[4 * i + 2] & 0xff) << 16 | (data[4 * i + 3] & 0xff) << 24;
            k *= 0xcc9e2d51;
            k = Integer.rotateLeft(k, 15);
            k *= 0x1b873593;
            h ^= k;
            h = Integer.rotateLeft(h, 13);
            h = h * 5 + 0xe6546b64;
        }
        int k = 0;
        int tail = blocks * 4;
        switch (length & 3) {
            case 3:
                k ^= (data[tail + 2] & 0xff) << 16;
            case 2:
                k ^= (data[tail + 1] & 0xff) << 8;
            case 1:
                k ^= data[tail] & 0xff;
                k *= 0xcc9e2d51;
                k = Integer.rotateLeft(k, 15);
                k *= 0x1b873593;
                h ^= k;
            default:
        }
        h ^= length;
        h ^= h >>> 16;
        h *= 0x85ebca6b;
        h ^= h >>> 13;
        h *= 0xc2b2ae35;
        h ^= h >>> 16;
        return h;
    }
}
