/**
 * Static helpers for 8.8 fixed-point arithmetic on plain ints, where the low 8 bits hold the
 * fraction, so 256 is 1.0. Values enter through toFixed or fixedPercent, are combined with add,
 * multiply, divide and square, and leave through toInt. No state is shared.
 */
public final class FixedMath {

    private FixedMath() {
    }

    public static final int toFixed(int value) {
        return value << 8;
    }

    /**
     * Builds value plus percent hundredths, truncating the fraction: fixedPercent(1, 50) is 256 +
     * 128 = 384, which is 1.5.
     */
    public static final int fixedPercent(int value, int percent) {
        return (value << 8) + ((percent << 8) / 100);
    }

    public static final int add(int x, int y) {
        return x + y;
    }

    public static final int multiply(int x, int y) {
        // The raw product has 16 fraction bits, so it is shifted back by 8: 384 * 512 >> 8 = 768,
        // so 1.5 times 2.0 gives 3.0. Operands beyond about 181.0 overflow int.
        return (x * y) >> 8;
    }

    public static final int divide(int x, int y) {
        // x is shifted up first so the quotient keeps 8 fraction bits; a zero y throws
        // ArithmeticException.
        return (x << 8) / y;
    }

    public static final int square(int value) {
        return (value * value) >> 8;
    }

    public static final int toInt(int value) {
        // The arithmetic shift rounds toward negative infinity, so -1.5 (raw -384) becomes -2.
        return value >> 8;
    }

    static {
        // 16 * sqrt(i) for i in 0..255; built but not stored anywhere
        short sqrtTable[] = {
                0, 16, 22, 27, 32, 35, 39, 42,
                45, 48, 50, 53, 55, 57, 59, 61,
                64, 65, 67, 69, 71, 73, 75, 76,
                78, 80, 81, 83, 84, 86, 87, 89,
                90, 91, 93, 94, 96, 97, 98, 99,
                101, 102, 103, 104, 106, 107, 108, 109,
                110, 112, 113, 114, 115, 116, 117, 118,
                119, 120, 121, 122, 123, 124, 125, 126,
                128, 128, 129, 130, 131, 132, 133, 134,
                135, 136, 137, 138, 139, 140, 141, 142,
                143, 144, 144, 145, 146, 147, 148, 149,
                150, 150, 151, 152, 153, 154, 155, 155,
                156, 157, 158, 159, 160, 160, 161, 162,
                163, 163, 164, 165, 166, 167, 167, 168,
                169, 170, 170, 171, 172, 173, 173, 174,
                175, 176, 176, 177, 178, 178, 179, 180,
                181, 181, 182, 183, 183, 184, 185, 185,
                186, 187, 187, 188, 189, 189, 190, 191,
                192, 192, 193, 193, 194, 195, 195, 196,
                197, 197, 198, 199, 199, 200, 201, 201,
                202, 203, 203, 204, 204, 205, 206, 206,
                207, 208, 208, 209, 209, 210, 211, 211,
                212, 212, 213, 214, 214, 215, 215, 216,
                217, 217, 218, 218, 219, 219, 220, 221,
                221, 222, 222, 223, 224, 224, 225, 225,
                226, 226, 227, 227, 228, 229, 229, 230,
                230, 231, 231, 232, 232, 233, 234, 234,
                235, 235, 236, 236, 237, 237, 238, 238,
                239, 240, 240, 241, 241, 242, 242, 243,
                243, 244, 244, 245, 245, 246, 246, 247,
                247, 248, 248, 249, 249, 250, 250, 251,
                251, 252, 252, 253, 253, 254, 254, 255
        };
    }
}
