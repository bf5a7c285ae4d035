/*
 * Status codes returned by the device methods: zero means success and each negative value names a
 * failure. This keeps them apart from the non-negative job ids that loadGraph returns.
 */
package com.taldaVo.library;

    public class ConnectStatus {
        public static final int HS_OK = 0;
        public static final int HS_BUSY = -1;
        public static final int HS_ERROR = -2;
        public static final int HS_NO_CONTEXT = -3;
        public static final int HS_DEVICE_NOT_FOUND = -4;
        public static final int HS_DEVICE_OPEN_FAILED = -5;
        public static final int HS_TIMEOUT = -6;
        public static final int HS_INVALID_PARAMETERS = -7;
        public static final int HS_NO_DATA = -8;
        public static final int HS_GONE = -9;
        public static final int HS_UNSUPPORTED_GRAPH_FILE = -10;
        public static final int HS_MYRIAD_ERROR = -11;
        public static final int HS_NO_FILE = -12;
        public static final int HS_NO_OPEN = -13;
    }
