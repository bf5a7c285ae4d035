package com.taldaVo.library;

    /**
     * State of one loaded graph: pending counts queued inputs, at most 2 at a time.
     */
    public class InferenceJob
    {
        int id;
        int state;
        int layerCount;
        int blobSize;
        int inputSlot;
        int outputSlot;
        // Updated by the thread that loads inputs and the one that reads results.
        volatile int pending;
        int busy;
        volatile int failed;
        byte[] auxBuffer;
        byte[] outputBuffer;
        float[] results;
        InferenceParams params;
        boolean inputToggle;
        boolean outputToggle;

        public InferenceJob()
        {
            this.state = 0;
            this.inputToggle = false;
            this.outputToggle = false;
        }
    }
