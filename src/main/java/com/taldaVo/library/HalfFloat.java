/*
 * Converts between IEEE 754 single-precision and half-precision values, both as raw bit patterns
 * and as little-endian byte arrays. halfToFloatBits widens a 16-bit half to float bits.
 * floatToHalfBits narrows float bits to a half, rounding to nearest even, turning overflow into
 * infinity and flushing values below the normal half range to signed zero. The array methods loop
 * over these two, using two bytes per half and four per float.
 */
package com.taldaVo.library;

    public class HalfFloat
    {
        /**
         * For a 4-bit value, gives the left shift that moves its highest set bit to bit 3, e.g.
         * index 1 gives 3 and index 8 gives 0. Index 0 gives 4, so the caller moves on to the next
         * lower nibble.
         */
        static final int[] shiftTable = { 4, 3, 2, 2, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0 };

        static int halfSign(int half) {
            return half >> 15 & 0x1;
        }

        static int halfExponent(int half)
        {
            return half >> 10 & 0x1F;
        }

        static int halfMantissa(int half)
        {
            return half & 0x3FF;
        }

        static int packFloatBits(int sign, int exponent, int mantissa)
        {
            // The fields are added rather than ORed, so a mantissa bit at position 23 carries into
            // the exponent; halfToFloatBits relies on this for subnormals.
            return (sign << 31) + (exponent << 23) + mantissa;
        }

        public static float[] halfBytesToFloats(byte[] data)
        {
            float[] floats = new float[data.length / 2];
            for (int i = 0; i < floats.length; i++) {
                // The high byte is not masked and sign-extends, but the bits this sets above bit
                // 15 are dropped by the 0x1, 0x1F and 0x3FF masks in the field getters.
                floats[i] = Float.intBitsToFloat(halfToFloatBits((int)(data[(i * 2)] & 0xFF | data[(i * 2 + 1)] << 8)));
            }
            return floats;
        }

        public static byte[] floatBytesToHalfBytes(byte[] data)
        {
            int[] halfBits = new int[data.length / 4];
            byte[] result = new byte[halfBits.length * 2];

            for (int i = 0; i < halfBits.length; i++) {
                // Rebuilds each float's bit pattern from its four little-endian bytes. The 0xFFFF
                // and 0xFFFFFF masks clear the sign-extension from bytes 1 and 2, and the final
                // int cast keeps the low 32 bits.
                halfBits[i] =
                        floatToHalfBits((int)((int)((int)(0xFF & data[(i * 4)]
                                | (long)data[(i * 4 + 1)]
                                << 8)
                                & 0xFFFF
                                | (long)data[(i * 4 + 2)]
                                << 16)
                                & 0xFFFFFF
                                | (long)data[(i * 4 + 3)] << 24));

                result[(i * 2)] = ((byte)(halfBits[i] >> 0 & 0xFF));
                result[(i * 2 + 1)] = ((byte)(halfBits[i] >> 8 & 0xFF));
            }
            return result;
        }

        public static byte[] floatsToHalfBytes(float[] values)
        {
            byte[] result = new byte[values.length * 2];

            for (int i = 0; i < values.length; i++) {
                int half = floatToHalfBits(Float.floatToIntBits(values[i]));
                result[(i * 2)] = ((byte)(half >> 0 & 0xFF));
                result[(i * 2 + 1)] = ((byte)(half >> 8 & 0xFF));
            }
            return result;
        }

        static int shiftLeft(int value, int shift)
        {
            // Java masks int shift counts to five bits, so a count of 32 or more would wrap
            // around; this returns 0 for such counts instead.
            return shift == 0 ? value : shift < 32 ? value << shift : 0;
        }

        public static int halfToFloatBits(int half)
        {

            // Cases by exponent: 31 is infinity or NaN, 0 is zero or subnormal, and any other is
            // normal. A normal half is re-biased by 127 - 15 = 112 and its 10 mantissa bits move
            // up 13 places; 0x3C00 (1.0) gives exponent 127 and mantissa 0.
            int mantissa = halfMantissa(half);
            int exponent = halfExponent(half);
            int sign = halfSign(half);
            int result;

            // Every half NaN becomes the same quiet float NaN, keeping only the sign.
            if (exponent == 31) {
                if (mantissa != 0)
                    result = 0x0 | (0x7FC00000 | sign << 31);
                else
                    result = packFloatBits(sign, 255, 0);
            }
            else if (exponent == 0) {
                // Zero stays a signed zero; a subnormal half is normalised, its leading bit
                // shifted to bit 10 so that it carries into the exponent.
                if (mantissa == 0)
                    result = packFloatBits(sign, 0, 0);
                else {
                    // Worked example for mantissa 0x001: both higher nibbles are 0, so shift = 4 +
                    // 4 + shiftTable[1] - 1 = 10. The exponent field is 102, and 1 << 23 carries
                    // into it, giving 103, which is 2^-24, the smallest subnormal half.
                    int shift = (mantissa >> 8 != 0 ? shiftTable[mantissa >> 8]
                            : 4 + (mantissa >> 4 != 0 ? shiftTable[mantissa >> 4] : 4 + shiftTable[mantissa])) - 1;
                    result = packFloatBits(sign, 112 - shift, shiftLeft(mantissa, shift + 13));
                }
            }
            else
                result = packFloatBits(sign, exponent + 112, shiftLeft(mantissa, 13));
            return result;
        }

        public static int floatToHalfBits(int bits)
        {
            int flags = 0;
            int sign = bits >> 31 & 0x1;
            int exponent = bits >> 23 & 0xFF;
            int mantissa = bits & 0x7FFFFF;

            // Only exact ±0 returns here; float subnormals fall through and end in the flush
            // below.
            if ((exponent == 0) && (mantissa == 0)) {
                return sign << 15;
            }

            if (exponent == 255)
            {
                if (mantissa == 0) {
                    return sign << 15 | 0x7C00;
                }


                if ((mantissa & 0x400000 ^ 0xFFFFFFFF) != 0) {
                    int invalidFlags = flags | 0x4;
                }
                // Every NaN input returns one fixed half with all exponent bits set, a nonzero
                // mantissa and the sign bit clear, whatever its payload or sign.
                return 32256;
            }

            // Re-bias from 127 to 15: float exponent 127 (1.0) gives 15. Float exponents above 142
            // give more than 30 and become infinity below.
            int newExponent = exponent - 127 + 15;

            int newMantissa;
            if (exponent != 0) {
                // Restores the implicit leading 1 at bit 23, which lands on bit 10 after the shift
                // by 13.
                newMantissa = mantissa | 0x800000;
            } else {
                newMantissa = mantissa;
            }

            if (newExponent > 30) {
                int overflowFlags = flags | 0x10 | 0x1;
                return sign << 15 | 0x7C00;
            }
            // values below the normal half range are flushed to signed zero
            if (newExponent <= 0) {
                return sign << 15;
            }

            // Of the 13 dropped bits, bit 12 is the halfway bit and bits 0–11 form the sticky
            // rest.
            int roundBit = (newMantissa & 0x1000) >> 12;
            int stickyBit = (newMantissa & 0xFFF) == 0 ? 0 : 1;
            newMantissa >>= 13;

            // Rounds to nearest, ties to even. It rounds up when above halfway, or exactly halfway
            // with an odd kept mantissa: kept 0x401 with dropped bits 0x1000 becomes 0x402.
            if (((roundBit != 0) && ((newMantissa & 1) != 0)) || ((roundBit != 0) && (stickyBit != 0))) {
                newMantissa++;
            }

            if ((roundBit != 0) || (stickyBit != 0)) {
                flags |= 0x1;
            }

            // Rounding can carry into bit 11 (0x7FF + 1 = 0x800). Shifting back and raising the
            // exponent keeps the value, and may overflow to infinity.
            if ((newMantissa & 0x800) != 0) {
                newMantissa >>= 1;
                newExponent++;
                if (newExponent > 30) {
                    flags |= 16;
                    flags |= 1;
                    return sign << 15 | 0x7C00;
                }
            }

            // The mask drops bit 10, the implicit leading 1, which a half does not store.
            return sign << 15 | newExponent << 10 | newMantissa & 0x3FF;
        }
    }
