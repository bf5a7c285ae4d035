/*
 * Holds one command header and packs it into the fixed 64-byte packet that UsbTransport sends
 * before each named read or write.
 */
package com.taldaVo.library;

import java.io.Serializable;

    public class HsCommand implements Serializable {
        private int cmd;
        private int hostready;
        private short reserved;
        private int dataLength;
        private int offset;
        private String name;

        public HsCommand(int cmd, int hostready, short reserved, int length, int offset, String name){
            this.cmd = cmd;
            this.hostready = hostready;
            this.reserved = reserved;
            this.dataLength = length;
            this.offset = offset;
            this.name = name;
        }

        /**
         * Layout: byte 0 is the command code, byte 1 the host-ready flag, bytes 4–7 the length and
         * 8–11 the offset, both little-endian. The name goes from byte 12 in the default charset,
         * and bytes 2–3 stay zero. A name must fit in 52 bytes or arraycopy throws.
         */
        public byte[] toBytes(){
            byte[] data = new byte[64];
            data[0] = (byte)(this.cmd & 0xFF);
            data[1] = (byte)(this.hostready & 0xFF);

            byte[] bLengthData = ByteUtils.intToBytes(this.dataLength);
            byte[] bOffsetData = ByteUtils.intToBytes(this.offset);

            System.arraycopy(bLengthData, 0, data, 4, bLengthData.length);
            System.arraycopy(bOffsetData, 0, data, 8, bOffsetData.length);
            System.arraycopy(this.name.getBytes(), 0, data, 12, this.name.getBytes().length);

            return data;
        }
    }
