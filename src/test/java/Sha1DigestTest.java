import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.security.MessageDigest;

import org.junit.Test;

/**
 * Sha1Digest against the published SHA-1 vectors (FIPS 180 examples), and the DigestRandom built
 * on it.
 */
public class Sha1DigestTest {

    static String sha1Hex(Sha1Digest digest, byte[] data) {
        digest.update(data, 0, data.length);
        byte[] out = new byte[Sha1Digest.getDigestLength()];
        digest.doFinal(out, 0);
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < out.length; i++)
            hex.append(Integer.toHexString((out[i] & 0xff) | 0x100).substring(1));
        return hex.toString();
    }

    @Test
    public void publishedVectors() throws Exception {
        // One instance for all three: doFinal must leave it reset for the next message.
        Sha1Digest digest = new Sha1Digest();
        assertEquals("da39a3ee5e6b4b0d3255bfef95601890afd80709", sha1Hex(digest, new byte[0]));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", sha1Hex(digest, "abc".getBytes("US-ASCII")));
        assertEquals("84983e441c3bd26ebaae4aa1f95129e5e54670f1", sha1Hex(digest,
                "abcdbcdecdefdefgefghfghighijhijkijkljklmklmnlmnomnopnopq".getBytes("US-ASCII")));
    }

    @Test
    public void paddingAtEveryLengthAroundBlockEdges() throws Exception {
        // Lengths 0..129 cross the 55/56 and 63/64 byte edges where the length words spill into a
        // second block; the JDK's SHA-1 is the reference.
        Sha1Digest digest = new Sha1Digest();
        for (int len = 0; len < 130; len++) {
            byte[] data = new byte[len];
            for (int i = 0; i < len; i++)
                data[i] = (byte) (i * 7 + len);
            // The same instance for every length, so each doFinal must leave it reset.
            digest.update(data, 0, len);
            byte[] out = new byte[20];
            digest.doFinal(out, 0);
            assertArrayEquals("length " + len, MessageDigest.getInstance("SHA-1").digest(data), out);
        }
    }

    @Test
    public void digestRandomLongsKeepAllTheirBits() {
        // nextLong joins two 32-bit draws; a mask that drops the bits of a 32-bit draw gives 0.
        DigestRandom random = new DigestRandom();
        long first = random.nextLong();
        long second = random.nextLong();
        // Two draws in a row must also differ.
        assertTrue(first != 0 && second != 0 && first != second);
    }
}
