/*
 * Operations of a device that runs a loaded graph: open and close, load and unload, feed inputs as
 * float bytes or arrays, fetch results, and read image frames. Int results are ConnectStatus
 * codes, or a job id from loadGraph.
 */
package com.taldaVo.library;

    public abstract interface InferenceDevice
    {
        public abstract int openDevice();

        public abstract int loadGraph(byte[] graphData, int sizeBytes);

        public abstract int unload();

        public abstract int close();

        public abstract int loadInput(byte[] data, int dataSize, int jobNumber);

        public abstract int loadInputFloats(float[] values, int n, int id);

        public abstract float[] getResult(int jobNumber);

        public abstract byte[] getImage(boolean zoomMode);

        public abstract byte[] getImageAt(float x, float y, boolean zoomMode, int jobNumber);
    }
