/*
 * Runs the library's whole path once under Robolectric. A simulated stick is announced as attached
 * and then as granted permission, and idling the main looper delivers those broadcasts so that
 * openSucceed runs. Inside it, one inference device opens the stick, loads a graph to get a job
 * id, feeds four floats to that job, reads the result, grabs a frame and closes, printing each
 * step's return value.
 */
package com.taldaVo.library.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.taldaVo.library.HsDevice;
import com.taldaVo.library.HsInferenceDevice;
import com.taldaVo.library.stick.StickDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * What an app does with the library, run by {@code mvn -B test -Dtest=InferenceExample}:
 * Robolectric plays the system (the stick plugged in, permission granted) and the stand-in
 * stick answers at the far end of the USB transfers.
 */
@RunWith(RobolectricTestRunner.class)
public class InferenceExample {
    @Test
    public void run() {
        final Context context = RuntimeEnvironment.getApplication();
        HsDevice watcher = new HsDevice(context) {
            @Override
            public void openSucceed(UsbDevice device) {
                HsInferenceDevice stick = new HsInferenceDevice(context, device);
                System.out.println("openDevice: " + stick.openDevice());
                byte[] graph = graph();
                // The job id returned here ties the input and the result below to this graph.
                int job = stick.loadGraph(graph, graph.length);
                System.out.println("loadGraph: job " + job);
                // All four values are powers of two, so they pass through half precision exactly
                // and the echoing stick hands back the same array.
                float[] input = {0.5f, 1f, 2f, 4f};
                System.out.println("loadInputFloats " + Arrays.toString(input) + ": "
                        + stick.loadInputFloats(input, input.length, job));
                System.out.println("getResult: " + Arrays.toString(stick.getResult(job)));
                System.out.println("getImage: " + stick.getImage(false).length + " bytes");
                System.out.println("close: " + stick.close());
            }

            @Override
            public void openFailed() {
                System.out.println("openFailed");
            }

            @Override
            public void disConnected() {
                System.out.println("disConnected");
            }
        };
        UsbDevice device = StickDevice.create();
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, device));
        context.sendBroadcast(new Intent(HsDevice.ACTION_DEVICE_PERMISSION)
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        // The broadcasts only wait on the main looper; the watcher sees nothing, and openSucceed
        // does not run, until the looper is idled here.
        shadowOf(Looper.getMainLooper()).idle();
        watcher.onDestroy();
    }

    /** A minimal version-2 graph of one stage whose output is 2 x 1 x 4 / 2 = 4 values. */
    private static byte[] graph() {
        // 627 bytes is 400 plus one 227-byte stage. Byte 36 holds version 2 and byte 240 the stage
        // count. The ints at 400, 404 and 436 give 2 x 1 x 4 / 2 = 4 outputs, matching the four
        // inputs.
        byte[] blob = new byte[627];
        blob[36] = 2;
        blob[240] = 1;
        blob[400] = 2;
        blob[404] = 1;
        blob[436] = 4;
        return blob;
    }
}
