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
        int pending;
        int busy;
        int failed;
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
