/*
 * Checks HalfFloat's conversions between float bits and 16-bit half bits, both as single values
 * and as little-endian byte arrays, including rounding, overflow, NaN and subnormal cases. half
 * and toHalf wrap the bit-level methods so the cases can be written as floats.
 */
package com.taldaVo.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HalfFloatTest {
    private static float half(int bits) {
        return Float.intBitsToFloat(HalfFloat.halfToFloatBits(bits));
    }

    private static int toHalf(float value) {
        return HalfFloat.floatToHalfBits(Float.floatToIntBits(value));
    }

    @Test
    public void convertsFloatsAndFloatBytesToHalfBytesAndBack() {
        float[] values = {1f, -2.5f, 65504f, 0.099975586f};
        byte[] halves = HalfFloat.floatsToHalfBytes(values);
        // Each half goes out low byte first: 1f is 0x3C00, stored as 00 3C, and 65504, the largest
        // finite half, is 0x7BFF.
        assertArrayEquals(new byte[] {0x00, 0x3C, 0x00, (byte) 0xC1, (byte) 0xFF, 0x7B, 0x66, 0x2E}, halves);
        assertArrayEquals(values, HalfFloat.halfBytesToFloats(halves), 0f);

        byte[] floatBytes = new byte[values.length * 4];
        for (int i = 0; i < values.length; i++) {
            ByteUtils.writeIntLE(Float.floatToIntBits(values[i]), floatBytes, i * 4);
        }
        assertArrayEquals(values, ByteUtils.readFloatsLE(floatBytes, 0), 0f);
        assertArrayEquals(halves, HalfFloat.floatBytesToHalfBytes(floatBytes));
        assertEquals(0x3C00, toHalf(1f));
        assertEquals(-2.5f, half(0xC100), 0f);
    }

    @Test
    public void roundsToNearestEvenOverflowsToInfinityAndKeepsNaN() {
        // 1 + 2^-11 lies halfway between 1 and the next half: it rounds to the even 1.
        assertEquals(0x3C00, toHalf(1f + 0x1p-11f));
        // 1 + 3 * 2^-11 is halfway up from an odd mantissa: it rounds up to even.
        assertEquals(0x3C02, toHalf(1f + 3 * 0x1p-11f));
        assertEquals(0x3C01, toHalf(1f + 0x1p-11f + 0x1p-20f));
        // 65520 lies halfway between 65504 and the first value past the half range, so it rounds
        // to infinity, 0x7C00.
        assertEquals(0x7C00, toHalf(65520f));
        assertEquals(0xFC00, toHalf(-1e6f));
        assertEquals(0x7C00, toHalf(Float.POSITIVE_INFINITY));
        assertEquals(0x7E00, toHalf(Float.NaN));
        assertEquals(Float.NEGATIVE_INFINITY, half(0xFC00), 0f);
        // JUnit's float assertEquals counts NaN as equal to NaN, so this checks that a half NaN
        // with other mantissa bits still reads back as NaN.
        assertEquals(Float.NaN, half(0x7E01), 0f);
    }

    @Test
    public void readsSubnormalHalvesExactly() {
        assertEquals(5.9604645E-8f, half(0x0001), 0f);
        // 0x03FF is 1023 x 2^-24, the largest subnormal; 0x0001 above is 2^-24.
        assertEquals(6.097555E-5f, half(0x03FF), 0f);
        assertEquals(-3.0517578E-5f, half(0x8200), 0f);
        // Compared as bits, because a zero delta would let -0f pass as +0f.
        assertEquals(Float.floatToIntBits(-0f), HalfFloat.halfToFloatBits(0x8000));
        assertArrayEquals(new float[] {5.9604645E-8f}, HalfFloat.halfBytesToFloats(new byte[] {1, 0}), 0f);
    }
}
