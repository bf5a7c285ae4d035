/*
 * Converts between 32-bit ints or floats and groups of four little-endian bytes in byte arrays.
 * The device and transport classes use it to build command packets and to parse the device's
 * replies.
 */
package com.taldaVo.library;

public class ByteUtils
{
    public static int readIntLE(byte[] data, int readStart)
    {
        // Each byte is masked with 0xFF before it is shifted, so a negative byte does not
        // sign-extend over the higher bits. For example, bytes {0x01, 0x02, 0x00, 0x00} at
        // readStart give 0x0201 = 513. Four bytes must exist from readStart.
        return 
            0xFF & data[(readStart + 0)] | 
            (0xFF & data[(readStart + 1)]) << 8 | 
            (0xFF & data[(readStart + 2)]) << 16 | 
            (0xFF & data[(readStart + 3)]) << 24;
    }

    public static float[] readFloatsLE(byte[] data, int readStart)
    {
        // The count covers only whole four-byte groups after readStart; leftover bytes are
        // ignored. For example, 10 bytes from offset 0 give two floats.
        float[] result = new float[(data.length - readStart) / 4];
        for (int i = 0; i < result.length; i++) {
            int temp = 0xFF & data[(i * 4 + readStart)] | 
                    (0xFF & data[(i * 4 + 1 + readStart)]) << 8;

            temp &= 65535;
            temp |=  (0xFF & data[(i * 4 + 2 + readStart)]) << 16;
            temp &= 16777215;
            temp |= (0xFF & data[(i * 4 + 3 + readStart)]) << 24;
            result[i] = Float.intBitsToFloat(temp);
        }

        return result;
    }

    public static byte[] intToBytes(int inData)
    {
        byte[] retData = new byte[4];
        // The low byte comes first, the same order readIntLE reads, so readIntLE(intToBytes(v), 0)
        // returns v.
        retData[0] = ((byte)(inData >> 0 & 0xFF));
        retData[1] = ((byte)(inData >> 8 & 0xFF));

        retData[2] = ((byte)(inData >> 16 & 0xFF));
        retData[3] = ((byte)(inData >> 24 & 0xFF));
        return retData;
    }

    public static byte[] writeIntLE(int value, byte[] buffer, int writeStart)
    {
        // Writes in place and returns the same buffer, which lets callers reassign the result as
        // HsInferenceDevice does.
        buffer[(writeStart + 0)] = 
                ((byte)(value >> 0 & 0xFF));
        buffer[(writeStart + 1)] = 
                ((byte)(value >> 8 & 0xFF));
        buffer[(writeStart + 2)] = 
                ((byte)(value >> 16 & 0xFF));
        buffer[(writeStart + 3)] = 
                ((byte)(value >> 24 & 0xFF));
        return buffer;
    }
}
