/*
 * Drives a USB device that runs a loaded network graph, all through one UsbTransport. loadGraph
 * checks the graph blob, waits until the device is ready, uploads the blob and a zeroed aux
 * buffer, then records an InferenceJob and returns its id. loadInput or loadInputFloats send input
 * converted to half precision, and getResult reads the half-precision output back as floats. A
 * job's pending counter holds at most two outstanding inputs. getImage and getImageAt switch the
 * device mode and read a frame.
 */
package com.taldaVo.library;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

    public class HsInferenceDevice
            implements InferenceDevice
    {
        private UsbTransport transport;
        /**
         * Job ids equal their index in jobs, because both start at zero and grow together; this is
         * what lets every lookup use jobs.get(id).
         */
        private int nextJobId;
        public int state;
        private List<InferenceJob> jobs;
        /**
         * Static, so every instance measures time from the first elapsedSeconds call in the
         * process.
         */
        private static double startTime;
        private InferenceParams params;

        public HsInferenceDevice(Context context, UsbDevice device)
        {
            this.nextJobId = 0;
            this.state = 0;
            // Wrapped so that add, get and clear calls from different threads are each atomic.
            this.jobs = Collections.synchronizedList(new ArrayList<>());

            UsbManager usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
            this.transport = new UsbTransport(usbManager, device);
            this.params = new InferenceParams();
            this.params.transport = this.transport;
        }

        @Override
        public synchronized int loadGraph(byte[] graphData, int sizeBytes)
        {
            InferenceJob job;
            int version;
            // Rejects sizes outside 491..536870912 before reading the header. With graphData at
            // least sizeBytes long, this keeps the reads at offsets 36 and 240–241 in bounds.
            if ((sizeBytes < 491) || (sizeBytes > 536870912))
            {
                return ConnectStatus.HS_UNSUPPORTED_GRAPH_FILE;

            }

            // byte[36] = version of blob file
            // byte[240] = number of network stages
            version = graphData[36];
            if (version != 2) {
                return ConnectStatus.HS_UNSUPPORTED_GRAPH_FILE;
            }
            // The stage count is a 16-bit little-endian value.
            int netStages = (graphData[240] & 0xFF) + ((graphData[241] & 0xFF) << 8);
            // Stage records are 227 bytes apart, starting at offset 400. With 3 stages, netStage =
            // 854 and bloblen = int@854 × int@858 × int@890 / 2. getResult later reads blobSize ×
            // 2 bytes of output.
            int netStage = 400 + (netStages - 1) * 227;
            int bloblen = ByteUtils.readIntLE(graphData, netStage) * ByteUtils.readIntLE(graphData, netStage + 4) * ByteUtils.readIntLE(graphData, 436 + (netStages - 1) * 227) / 2;
            if (bloblen > 67108864) {
                return ConnectStatus.HS_UNSUPPORTED_GRAPH_FILE;
            }

            int status = 0;
            // elapsedSeconds counts whole seconds, so this deadline allows about 9 to 10 seconds
            // of polling.
            double timestart = elapsedSeconds();
            timestart += 10;
            while (true){
                // Polls about once a millisecond until the status is 34 or the deadline passes; a
                // transport failure (-1) ends the wait at once.
                status = transport.pollStatus();
                if (status == -1){
                    DebugLog.log("getMyRiadStatus","failed");
                    return ConnectStatus.HS_ERROR;
                }
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (status == 34 || elapsedSeconds() >= timestart) {
                    break;
                }
            }
            // 34: the device is waiting for commands
            if(status != 34){
                DebugLog.log("MYRIAD_WAITING","failed");
                return ConnectStatus.HS_ERROR;
            }
            // Device-side buffer names carry the job id, e.g. "blobFile0" and "auxBuffer0";
            // getResult reads back the aux buffer under the same name.
            String inBlobFile = ("blobFile" + this.nextJobId);
            if (transport.sendWriteCommand(inBlobFile, graphData, sizeBytes, 0) != 0) {
                DebugLog.log("blobFile","failed");
                return ConnectStatus.HS_ERROR;
            }

            job = new InferenceJob();
            job.id = this.nextJobId;
            job.params = this.params;
            job.layerCount = netStages;
            job.blobSize = bloblen;
            // 224 bytes plus 4 per stage, e.g. 236 bytes for 3 stages. The buffer goes to the
            // device all zeros.
            job.auxBuffer = new byte[224 + netStages * 4];
            String inAuxFile = ("auxBuffer" + job.id);
            if (transport.sendWriteCommand(inAuxFile, job.auxBuffer, 224 + netStages * 4, 0) != 0){
                DebugLog.log("auxBuffer","failed");
                return ConnectStatus.HS_ERROR;
            }
            job.outputBuffer = job.auxBuffer;
            // Decoded from the still-zero aux buffer, this gives netStages floats, all 0.0.
            job.results = ByteUtils.readFloatsLE(job.auxBuffer, 224);
            job.inputSlot = 1;
            job.outputSlot = 1;
            this.nextJobId++;
            this.jobs.add(job);
            this.params.jobs = this.jobs;
            // A successful return is the job id, zero or greater, which callers pass to the input
            // and result methods.
            return job.id;

        }

        /**
         * Whole seconds since the first call, which returns 0. Both terms are truncated to seconds
         * before they are subtracted.
         */
        static double elapsedSeconds() {
            if (startTime == 0.0D) {
                startTime = (System.currentTimeMillis() / 1000);
            }
            long tt = System.currentTimeMillis() / 1000;

            return tt - startTime;
        }

        /**
         * Sends ten ints as 40 little-endian bytes under the name "config". The loadInput methods
         * call it only on a job's first input. The float scales are truncated, so the defaults
         * 95.0 and 85.0 go out as 95 and 85.
         */
        public int sendConfig(InferenceJob job)
        {
            int[] config = new int[10];

            config[0] = 1;
            config[1] = 0;
            config[2] = job.inputSlot;
            config[3] = (int)job.params.scaleX;
            config[4] = (int)job.params.scaleY;
            config[5] = job.params.mode;
            config[6] = job.params.scaleMax;

            config[7] = job.params.timeout;
            config[8] = job.params.offset;
            config[9] = job.outputSlot;
            byte[] configBytes = new byte[40];

            for (int i = 0; i < config.length; i++) {
                System.arraycopy(ByteUtils.intToBytes(config[i]), 0, configBytes, i * 4, 4);
            }
            if (transport.sendWriteCommand("config", configBytes, 40, 0) != 0) {
                return ConnectStatus.HS_ERROR;
            }
            return 0;
        }

        @Override
        public int openDevice() {
            // Must succeed before any transfer, since every transport call uses the opened
            // connection.
            return transport.connect() ? ConnectStatus.HS_OK : ConnectStatus.HS_DEVICE_OPEN_FAILED;
        }

        @Override
        public int unload()
        {
            // Resets only the local state; nothing is sent to the device, and the next loadGraph
            // reuses id 0 and the name "blobFile0".
            this.jobs.clear();
            this.nextJobId = 0;
            return 0;
        }

        @Override
        public int close() {
            // The shutdown packet has to go out while the connection is still open, before the
            // interface is released and closed.
            transport.sendShutdown();
            transport.disconnect();
            return 0;
        }

        @Override
        public int loadInput(byte[] data, int dataSize, int jobNumber)
        {
            // jobNumber must be an id returned by loadGraph since the last unload; otherwise
            // jobs.get throws IndexOutOfBoundsException.
            InferenceJob job = this.jobs.get(jobNumber);
            if (job.state == 0) {
                if (sendConfig(job) != 0)
                    return ConnectStatus.HS_ERROR;
                job.state = 1;
            }
            // With two inputs outstanding, waits for getResult to consume one. The job's failed
            // flag is checked each millisecond, so a failed result read ends the wait with
            // HS_ERROR.
            while (job.pending == 2) {
                if (job.busy != 0)
                    return ConnectStatus.HS_BUSY;
                if (job.failed != 0) {
                    return ConnectStatus.HS_ERROR;
                }
                try {
                    Thread.sleep(1);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Mode packet of 16 bytes: the mode at offset 0 (0 = input here, 1 in getImageAt, 2 in
            // getImage), x and y at 4 and 8 when used, and the job id at 12.
            byte[] modeCmd = new byte[16];
            modeCmd = ByteUtils.writeIntLE(0, modeCmd, 0);
            modeCmd = ByteUtils.writeIntLE(jobNumber, modeCmd, 12);
            if (transport.sendWriteCommand("mode", modeCmd, 16, 0) != 0) {
                return ConnectStatus.HS_ERROR;
            }
            String inputBufferId = ("input" + jobNumber);
            // data holds little-endian 32-bit floats and each becomes a 2-byte half. With dataSize
            // as the float byte count, dataSize/2 is the half byte count: 1200 bytes give 600
            // sent.
            byte[] rawdata = HalfFloat.floatBytesToHalfBytes(data);
            // The host-ready flag is set only when no earlier input is outstanding.
            if (transport.sendWriteCommand(inputBufferId, rawdata,
                    dataSize/2 , (job.pending == 0) ? 1 : 0) != 0) {
                return ConnectStatus.HS_ERROR;
            }
            job.inputToggle = (!job.inputToggle);
            // Locks on the job so this increment does not interleave with getResult's decrement.
            synchronized (job) { job.pending += 1; }
            return 0;
        }

        @Override
        public int loadInputFloats(float[] values, int n, int id)
        {
            InferenceJob job = this.jobs.get(id);
            if (job.state == 0) {
                if (sendConfig(job) != 0)
                    return ConnectStatus.HS_ERROR;
                job.state = 1;
            }

            while (job.pending == 2) {
                if (job.busy != 0)
                    return ConnectStatus.HS_BUSY;
                if (job.failed != 0) {
                    return ConnectStatus.HS_ERROR;
                }
                try {
                    Thread.sleep(1);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            byte[] modeCmd = new byte[16];
            modeCmd = ByteUtils.writeIntLE(0, modeCmd, 0);
            modeCmd = ByteUtils.writeIntLE(id, modeCmd, 12);
            if (transport.sendWriteCommand("mode", modeCmd, 16, 0) != 0) {
                return ConnectStatus.HS_ERROR;
            }
            String inputBufferId = ("input" + id);

            byte[] rawdata = HalfFloat.floatsToHalfBytes(values);

            // n floats become n two-byte halves; n must not exceed values.length, or the write
            // reads past rawdata.
            if (transport.sendWriteCommand(inputBufferId, rawdata,
                    n*2 , (job.pending == 0) ? 1 : 0) != 0) {
                return ConnectStatus.HS_ERROR;
            }
            job.inputToggle = (!job.inputToggle);
            synchronized (job) { job.pending += 1; }
            return 0;
        }

        @Override
        public float[] getResult(int jobNumber)
        {
            InferenceJob job = this.jobs.get(jobNumber);
            boolean readoutput = false;
            // With no input outstanding there is nothing to read, so it returns null without any
            // transfer.
            if (job.pending == 0) {
                return null;
            }

            byte[] outputdata = null;
            double timeoutSeconds = elapsedSeconds();
            timeoutSeconds += 15.0;
            while (true) {
                DebugLog.log("noutputs=====" + job.blobSize);

                // Retries the output read about once a millisecond for up to 15 seconds. After the
                // output, the aux buffer is read under the job's name, with the host-ready flag
                // set when two inputs were outstanding.
                if (transport.sendReadCommand("output", job.blobSize * 2, 0, 0) == 0) {
                    int buffersize = 224 + job.layerCount * 4;
                    // Taken now because the next read replaces this thread's read buffer.
                    outputdata = transport.getReadBuffer();

                    String bufferid = ("auxBuffer" + job.id);
                    if (transport.sendReadCommand(bufferid, buffersize, 0,
                            (job.pending == 2) ? 1 : 0) != 0) {
                        // Setting failed makes a loader waiting in loadInput or loadInputFloats
                        // return HS_ERROR.
                        job.failed = 1;
                        return null;
                    }
                    job.auxBuffer = transport.getReadBuffer();
                    readoutput = true;
                    break;
                }

                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (elapsedSeconds() >= timeoutSeconds) {
                    break;
                }
            }
            // The result code is the int at offset 220, the last four bytes of the aux buffer's
            // 224-byte header.
            job.params.resultCode = ByteUtils.readIntLE(job.auxBuffer, 220);
            // Decremented whether or not the read succeeded, which frees a slot for the next
            // input.
            synchronized (job) { job.pending -= 1; }

            job.outputToggle = (!job.outputToggle);

            if (readoutput == true) {
                // blobSize × 2 bytes of halves decode to blobSize floats.
                return HalfFloat.halfBytesToFloats(outputdata);
            }
            job.failed = 1;
            return null;
        }

        @Override
        public byte[] getImage(boolean zoomMode)
        {
            int status = 0;
            // Same readiness wait as loadGraph: up to about 10 seconds for status 34. Any other
            // outcome returns null.
            double timestart = elapsedSeconds();
            timestart += 10;
            while (true){
                status = transport.pollStatus();
                if (status == -1){
                    return null;
                }
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (status == 34 || elapsedSeconds() >= timestart) {
                    break;
                }
            }
            if(status != 34){
                return null;
            }

            byte[] modeCmd = new byte[16];
            // Mode 2 with the other fields zero; unlike input mode, no job id is sent.
            modeCmd = ByteUtils.writeIntLE(2, modeCmd, 0);
            if (transport.sendWriteCommand("mode", modeCmd, 16, 0) != 0) {
                return null;
            }
            if(!zoomMode){
                // A full frame is 1920 × 1080 × 3 = 6,220,800 bytes and the zoom frame 691,200
                // bytes, both read with the host-ready flag set.
                if (transport.sendReadCommand("image", 1920 * 1080 * 3 , 0, 1) != 0) {
                    return null;
                }
            }else
            if (transport.sendReadCommand("zoom-image", 691200, 0, 1) != 0) {
                return null;
            }
            return transport.getReadBuffer();
        }

        @Override
        public byte[] getImageAt(float x, float y, boolean zoomMode, int jobNumber)
        {
            int readimage = 0;
            InferenceJob job = this.jobs.get(jobNumber);


            byte[] modeCmd = new byte[16];
            modeCmd = ByteUtils.writeIntLE(1, modeCmd, 0);
            // x and y go out as their raw IEEE bit patterns, in little-endian order.
            modeCmd = ByteUtils.writeIntLE( Float.floatToIntBits(x), modeCmd, 4);
            modeCmd = ByteUtils.writeIntLE( Float.floatToIntBits(y), modeCmd, 8);
            modeCmd = ByteUtils.writeIntLE(jobNumber, modeCmd, 12);


            if (transport.sendWriteCommand("mode", modeCmd, 16, 0) != 0) {
                return null;
            }
            double timeoutSeconds = elapsedSeconds();
            timeoutSeconds += 15.0;
            while (true) {
                if (!zoomMode) {
                    if (transport.sendReadCommand("image", 1920 * 1080 * 3, 0, 1) == 0) {
                        readimage = 1;
                        break;
                    }
                }else {
                    if (transport.sendReadCommand("zoom-image", 691200, 0, 1) == 0) {
                        readimage = 1;
                        break;
                    }
                }
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (elapsedSeconds() >= timeoutSeconds) {
                    break;
                }
            }
            // Incremented even when no frame was read, and the count goes toward the two-input
            // limit in the loadInput methods.
            synchronized (job) { job.pending += 1; }


            job.inputToggle = (!job.inputToggle);
            if (readimage == 1) {

                return transport.getReadBuffer();
            }
            job.failed = 1;
            return null;
        }
    }
