/*
 * Stand-in for the USB inference stick: not the stick's firmware, only a plain far end for
 * UsbTransport, registered for every Robolectric run in robolectric.properties.
 */
package com.taldaVo.library.stick;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import com.taldaVo.library.ByteUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

    /**
     * Plays the stick at the far end of bulkTransfer: a 64-byte header (byte 0: 0 status,
     * 1 shutdown, 2 write, 3 read; bytes 4-7 length; the name from byte 12), the ack 43981 before
     * a write or read payload, and 34 for status. "output" answers the halves last written as
     * input for the job of the last "mode" block (an identity network), "image" and
     * "zoom-image" a frame, any other name what was written under it; all padded with zeros.
     */
    @Implements(UsbDeviceConnection.class)
    public class ShadowStickConnection
    {
        /** The stick behind the connection opened last. */
        public static ShadowStickConnection latest;

        /** What the host wrote, by name. */
        public final Map<String, byte[]> files = new HashMap<>();
        /** Set to make every transfer fail, as when the stick is pulled. */
        public boolean pulled;
        /** Set to the name of a write the stick refuses, answering no ack. */
        public String refused;
        /** Set to the most bytes one transfer moves, as a stick that moves its data in pieces. */
        public int piece;
        public boolean shutdown;

        private String writeName;
        private int writeLength;
        private final ByteArrayOutputStream writing = new ByteArrayOutputStream();
        private byte[] answer = new byte[0];
        private int answered;

        /**
         * Always succeeds and ignores both arguments, unlike the platform call, which returns
         * false when the interface cannot be claimed.
         */
        @Implementation
        protected boolean claimInterface(UsbInterface intf, boolean force)
        {
            latest = this;
            return true;
        }

        @Implementation
        protected boolean releaseInterface(UsbInterface intf)
        {
            return true;
        }

        /**
         * Does nothing; the platform close releases the connection.
         */
        @Implementation
        protected void close()
        {
        }

        /**
         * Ignores the timeout; a read always reports its full length, zero-filled past the answer,
         * where the platform gives only bytes received.
         */
        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout)
        {
            if (pulled) {
                return -1;
            }
            if (piece > 0) {
                length = Math.min(length, piece);
            }
            if (endpoint.getDirection() == 128) {
                Arrays.fill(buffer, offset, offset + length, (byte) 0);
                int n = Math.min(length, answer.length - answered);
                System.arraycopy(answer, answered, buffer, offset, Math.max(n, 0));
                answered += length;
                return length;
            }
            writing.write(buffer, offset, length);
            if (writeName != null && writing.size() >= writeLength) {
                endWrite();
            } else if (writeName == null && writing.size() >= 64) {
                byte[] header = writing.toByteArray();
                writing.reset();
                header(header);
            }
            return length;
        }

        private void header(byte[] header)
        {
            int length = ByteUtils.readIntLE(header, 4);
            int end = 12;
            while (end < header.length && header[end] != 0) {
                end++;
            }
            String name = new String(header, 12, end - 12, StandardCharsets.UTF_8);
            switch (header[0]) {
                case 0:
                    answer(34, new byte[0]);
                    break;
                case 1:
                    shutdown = true;
                    break;
                case 2:
                    if (name.equals(refused)) {
                        answer(0, new byte[0]);
                        break;
                    }
                    answer(43981, new byte[0]);
                    writeName = name;
                    writeLength = length;
                    if (length == 0) {
                        endWrite();
                    }
                    break;
                case 3:
                    answer(43981, read(name, length));
                    break;
                default:
                    break;
            }
        }

        private byte[] read(String name, int length)
        {
            if (name.equals("image") || name.equals("zoom-image")) {
                byte[] frame = new byte[length];
                for (int i = 0; i < length; i++) {
                    frame[i] = (byte) (i / 3);
                }
                return frame;
            }
            if (name.equals("output")) {
                byte[] mode = files.get("mode");
                name = "input" + (mode == null ? 0 : ByteUtils.readIntLE(mode, 12));
            }
            byte[] data = files.get(name);
            return Arrays.copyOf(data == null ? new byte[0] : data, length);
        }

        private void endWrite()
        {
            files.put(writeName, writing.toByteArray());
            writing.reset();
            writeName = null;
        }

        private void answer(int word, byte[] payload)
        {
            answer = Arrays.copyOf(ByteUtils.intToBytes(word), 4 + payload.length);
            System.arraycopy(payload, 0, answer, 4, payload.length);
            answered = 0;
        }
    }
