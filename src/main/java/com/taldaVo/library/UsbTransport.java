/*
 * Carries all traffic to the device over the bulk endpoints of its first USB interface. Each
 * exchange starts with a 64-byte packet: a command header for named reads and writes, or a bare
 * status poll or shutdown. Named transfers must receive a four-byte acknowledgement before any
 * data moves. Data goes in chunks of at most chunkSize bytes. Reads land in a per-thread buffer
 * that getReadBuffer returns, so callers take the data before their next read on the same thread.
 */
package com.taldaVo.library;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

    public class UsbTransport
    {
        private UsbInterface usbInterface;
        private UsbEndpoint outEndpoint;
        private UsbEndpoint inEndpoint;
        private UsbDevice usbDevice;
        private UsbManager usbManager;
        private UsbDeviceConnection connection;
        /**
         * Milliseconds that each bulkTransfer call may block.
         */
        private static int timeout = 10000;
        private static int maxRetries = 100;
        private static int retryDelay = 50;
        private int chunkSize = 1024;
        // Each thread sees the data of its own last read.
        private final ThreadLocal<byte[]> readBuffer = new ThreadLocal<>();

        /**
         * Returns null on a thread that has not yet completed a read.
         */
        public synchronized byte[] getReadBuffer()
        {
            return this.readBuffer.get();
        }

        public UsbTransport(UsbManager manager, UsbDevice device)
        {
            usbManager = manager;
            usbDevice = device;

            // Only interface 0 is used, and its endpoints 0 and 1 are taken as one out and one in.
            this.usbInterface = device.getInterface(0);

            // Direction 0 is USB_DIR_OUT and 128 is USB_DIR_IN; each check swaps to the other
            // endpoint when the first has the wrong direction.
            this.outEndpoint = this.usbInterface.getEndpoint(0);
            if (this.outEndpoint.getDirection() != 0) {
                this.outEndpoint = this.usbInterface.getEndpoint(1);
            }

            this.inEndpoint = this.usbInterface.getEndpoint(1);
            if (this.inEndpoint.getDirection() != 128) {
                this.inEndpoint = this.usbInterface.getEndpoint(0);
            }

            // 32 maximum-size packets of the in endpoint, e.g. 512-byte packets give 16,384 bytes.
            // Writes are chunked to the same size.
            chunkSize = this.inEndpoint.getMaxPacketSize() * 32;

            DebugLog.log("USB_MAX_PACKET_SIZE====" + chunkSize);

        }

        public boolean connect()
        {
            // openDevice needs the USB permission that HsDevice obtains; claimInterface with force
            // set detaches any kernel driver bound to the interface.
            connection = usbManager.openDevice(usbDevice);
            // openDevice returns null when the device cannot be opened.
            return connection != null && connection.claimInterface(usbInterface, true);
        }

        public void disconnect()
        {
            // Requires an earlier successful connect, since connection is used without a null
            // check.
            connection.releaseInterface(usbInterface);
            connection.close();
        }

        public int bulkWrite(byte[] data, int byteToSend)
        {
            int addr = 0;

            // data must hold byteToSend bytes from index 0. For example, 2500 bytes with a
            // 1024-byte chunk go out as 1024, 1024 and 452.
            while (byteToSend > 0) {
                int requestBytes = byteToSend;
                if (requestBytes > chunkSize) {
                    requestBytes = chunkSize;
                }
                // A short write advances by what was sent; only -1 counts as failure.
                int byteSent = connection.bulkTransfer(outEndpoint, data, addr, requestBytes, timeout);
                if (byteSent == -1) {
                    DebugLog.log("usbWrite","failed");
                    return -1;
                }
                addr += byteSent;
                byteToSend -= byteSent;
            }
            return 0;
        }

        /**
         * On success the data replaces this thread's readBuffer; on failure the old buffer stays.
         */
        public int bulkRead(int byteToRead)
        {
            int addr = 0;
            // A new array for each read, so a buffer already handed to a caller is never
            // overwritten.
            byte[] readData = new byte[byteToRead];
            while (byteToRead > 0) {
                int requestBytes = byteToRead;
                if (requestBytes > chunkSize) {
                    requestBytes = chunkSize;
                }

                int byteReceived = connection.bulkTransfer(inEndpoint, readData, addr, requestBytes, timeout);
                if (byteReceived == -1)
                {
                    DebugLog.log("usbRead","failed");
                    return -1;
                }
                addr += byteReceived;
                byteToRead -= byteReceived;
            }

            readBuffer.set(readData);

            return 0;
        }

        /**
         * Sends header code 2, waits for the acknowledgement, then writes length bytes of data.
         * Being synchronized keeps one thread's header, acknowledgement and payload from
         * interleaving with another thread's.
         */
        public synchronized int sendWriteCommand(String cmd, byte[] data, int length, int hostready)
        {
            HsCommand command = new HsCommand(2, hostready, (short)0, length, 0, cmd);

            if (bulkWrite(command.toBytes(), 64) != 0) {
                return -1;
            }

            if (bulkRead(4) != 0) {
                return -1;
            }

            // Any reply other than the fixed acknowledgement value 43981 aborts the command before
            // the payload is sent.
            if (ByteUtils.readIntLE(getReadBuffer(), 0) != 43981) {
                return -1;
            }
            return bulkWrite(data, length);
        }

        /**
         * Same exchange as sendWriteCommand, with header code 3 and the offset field filled in;
         * the payload is read instead of written.
         */
        public synchronized int sendReadCommand(String cmd, int length, int offset, int hostready)
        {
            HsCommand command = new HsCommand(3, hostready, (short)0, length, offset, cmd);

            if (bulkWrite(command.toBytes(), 64) != 0) {
                return -1;
            }

            if (bulkRead(4) != 0) {
                return -1;
            }

            if (ByteUtils.readIntLE(getReadBuffer(), 0) != 43981) {
                return -1;
            }

            // On success the payload replaces this thread's read buffer, which the caller fetches
            // with getReadBuffer.
            return bulkRead(length);
        }

        /**
         * A bare packet with first byte 1 and the rest zero. No reply is read.
         */
        public synchronized int sendShutdown() {
            byte[] data = new byte[64];
            data[0] = 1;

            return bulkWrite(data, data.length);
        }

        /**
         * A bare packet with every byte zero, answered by one little-endian int. Callers wait for
         * 34, which means the device is waiting for commands. A transfer failure returns -1.
         */
        public synchronized int pollStatus() {
            byte[] data = new byte[64];
            data[0] = 0;

            if (bulkWrite(data, data.length) != 0) {
                return -1;
            }
            if (bulkRead(4) != 0) {
                return -1;
            }
            int status = ByteUtils.readIntLE(getReadBuffer(), 0);
            DebugLog.log((status + " "));

            return status;
        }
    }
