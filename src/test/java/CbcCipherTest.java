import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/**
 * CbcCipher (PKCS7) over CbcBlockCipher over AES, checked with NIST SP 800-38A F.2.1 (CBC-AES128).
 */
public class CbcCipherTest {

    /** The JDK's raw AES (ECB, no padding) as a BlockCipher; the key comes in as ByteData. */
    static final class Aes implements BlockCipher {
        private Cipher aes;

        public void init(boolean forEncryption, CipherParameters params) {
            try {
                // ECB with no padding turns each update into one raw AES block, so chaining and
                // padding are left entirely to CbcBlockCipher and CbcCipher.
                aes = Cipher.getInstance("AES/ECB/NoPadding");
                aes.init(forEncryption ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                        new SecretKeySpec(((ByteData) params).data, "AES"));
            } catch (Exception e) {
                throw new IllegalArgumentException(e.toString());
            }
        }

        public String getAlgorithmName() {
            return "AES";
        }

        public int getBlockSize() {
            return 16;
        }

        public int processBlock(byte[] in, int inOff, byte[] out, int outOff) {
            try {
                // Always exactly 16 bytes. With ECB and no padding, update writes the whole block
                // and returns 16.
                return aes.update(in, inOff, 16, out, outOff);
            } catch (Exception e) {
                throw new IllegalStateException(e.toString());
            }
        }

        /**
         * ECB keeps no state from one block to the next, so there is nothing to reset here.
         */
        public void reset() {
        }
    }

    static final byte[] KEY = hex("2b7e151628aed2a6abf7158809cf4f3c");
    static final byte[] IV = hex("000102030405060708090a0b0c0d0e0f");
    static final byte[] PLAIN = hex("6bc1bee22e409f96e93d7e117393172aae2d8a571e03ac9c9eb76fac45af8e51"
            + "30c81c46a35ce411e5fbc1191a0a52eff69f2445df4f9b17ad2b417be66c3710");
    static final byte[] CIPHER = hex("7649abac8119b246cee98e9b12e9197d5086cb9b507219ee95db113a917678b2"
            + "73bed6b8e3c1743b7116e69e222295163ff1caa1681fac09120eca307586e1a7");

    static byte[] hex(String s) {
        // Two hex digits per byte. An odd last digit is dropped by the integer division.
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    /** Runs data through a fresh CbcCipher in two uneven pieces, as a caller streaming it would. */
    static byte[] run(boolean encrypt, byte[] data) throws Exception {
        return run(encrypt, new ParametersWithIv(new ByteData(KEY), IV), data);
    }

    static byte[] run(boolean encrypt, CipherParameters params, byte[] data) throws Exception {
        CbcCipher cipher = new CbcCipher(new CbcBlockCipher(new Aes()));
        cipher.init(encrypt, params);
        // getOutputSize leaves room for the padding block. The result is cut to the count actually
        // written.
        byte[] out = new byte[cipher.getOutputSize(data.length)];
        // Splitting at 5 leaves a partial block buffered, so the second call must join it across
        // block edges. Data must be at least 5 bytes long.
        int n = cipher.processBytes(data, 0, 5, out, 0);
        n += cipher.processBytes(data, 5, data.length - 5, out, n);
        n += cipher.doFinal(out, n);
        return Arrays.copyOf(out, n);
    }

    @Test
    public void encryptsAndDecryptsTheNistVector() throws Exception {
        byte[] encrypted = run(true, PLAIN);
        // The 64 plaintext bytes give the published ciphertext, then one full block of padding.
        assertEquals(80, encrypted.length);
        assertArrayEquals(CIPHER, Arrays.copyOf(encrypted, 64));
        // Decrypting strips the full padding block, giving back exactly the 64 plaintext bytes.
        assertArrayEquals(PLAIN, run(false, encrypted));
        // Handed in a ParametersWithRandom, the same parameters give the same ciphertext.
        ParametersWithRandom holder = new ParametersWithRandom();
        holder.parameters = new ParametersWithIv(new ByteData(KEY), IV);
        assertArrayEquals(encrypted, run(true, holder, PLAIN));
    }

    @Test(expected = InvalidCipherTextException.class)
    public void corruptPadIsRejected() throws Exception {
        // Without its padding block the last plaintext block ends in 0x10, but the 15 bytes before
        // it are not 0x10.
        run(false, CIPHER);
    }

    @Test(expected = DataLengthException.class)
    public void shortLastBlockIsRejected() throws Exception {
        // 63 is not a multiple of the 16-byte block, so the last block is short.
        run(false, Arrays.copyOf(CIPHER, 63));
    }

    @Test(expected = IllegalArgumentException.class)
    public void ivMustMatchTheBlockSize() {
        // An 8-byte IV against AES's 16-byte block.
        new CbcBlockCipher(new Aes()).init(true, new ParametersWithIv(new ByteData(KEY), new byte[8]));
    }
}
