/*
 * Settings shared by every job of one device. sendConfig packs the defaults into the config
 * buffer, truncating the float scales to ints, and getResult stores resultCode.
 */
package com.taldaVo.library;

import java.util.List;

    public class InferenceParams
    {
        UsbTransport transport;
        List<InferenceJob> jobs;
        int mode;
        int scaleMax;
        float scaleX;
        float scaleY;
        int timeout;
        int offset;
        int resultCode;

        public InferenceParams()
        {
            this.mode = 0;
            this.scaleMax = 100;
            this.scaleX = 95.0F;
            this.scaleY = 85.0F;
            this.timeout = 10000;
            this.offset = 0;
        }
    }
