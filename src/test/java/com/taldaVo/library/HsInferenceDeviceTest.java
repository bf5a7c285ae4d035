package com.taldaVo.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.taldaVo.library.stick.ShadowStickConnection;
import com.taldaVo.library.stick.StickDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HsInferenceDeviceTest.ShadowRefusingUsbManager.class)
public class HsInferenceDeviceTest {
    /** The system's USB service, unable to open any device while refuse is set. */
    @Implements(UsbManager.class)
    public static class ShadowRefusingUsbManager extends ShadowUsbManager {
        static boolean refuse;

        @Implementation
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            return refuse ? null : super.openDevice(device);
        }
    }

    private HsInferenceDevice device;
    private ShadowStickConnection stick;

    @Before
    public void open() {
        device = new HsInferenceDevice(RuntimeEnvironment.getApplication(), StickDevice.create());
        // latest is static and set by claimInterface, so clearing it first makes sure stick is the
        // connection this open claimed, not one left from an earlier test.
        ShadowStickConnection.latest = null;
        // Every test opens the stick: interface 0 claimed, 0 returned.
        assertEquals(0, device.openDevice());
        stick = ShadowStickConnection.latest;
    }

    /** A version-2 blob whose last stage gives an output of 2 x 1 x 4 / 2 = 4 halves. */
    static byte[] graph(int stages) {
        // Byte 36 is the version and bytes 240-241 are the stage count, low byte first. Stages are
        // 227 bytes each, starting at 400, so graph(1) is 627 bytes long, and graph(130) puts 130
        // into a byte that reads as -126 if taken as signed.
        byte[] blob = new byte[400 + stages * 227];
        blob[36] = 2;
        blob[240] = (byte) stages;
        blob[241] = (byte) (stages >> 8);
        int last = 400 + (stages - 1) * 227;
        ByteUtils.writeIntLE(2, blob, last);
        ByteUtils.writeIntLE(1, blob, last + 4);
        ByteUtils.writeIntLE(4, blob, last + 36);
        return blob;
    }

    @Test
    public void openDeviceFailsWhenTheSystemCannotOpenTheStick() {
        ShadowRefusingUsbManager.refuse = true;
        try {
            assertEquals(-5, new HsInferenceDevice(RuntimeEnvironment.getApplication(), StickDevice.create()).openDevice());
        } finally {
            // Cleared in finally, so a failed assertion still leaves the flag off.
            ShadowRefusingUsbManager.refuse = false;
        }
    }

    @Test
    public void loadGraphWritesBlobAndAuxBufferAndNumbersJobs() {
        // The stick takes the 627-byte blob in pieces shorter than a chunk.
        stick.piece = 500;
        byte[] blob = graph(1);
        assertEquals(0, device.loadGraph(blob, blob.length));
        // A second load of the same blob gets job 1, and its 228-byte aux buffer is written as
        // auxBuffer1.
        assertEquals(1, device.loadGraph(blob, blob.length));
        assertArrayEquals(blob, stick.files.get("blobFile0"));
        assertEquals(228, stick.files.get("auxBuffer1").length);
    }

    @Test
    public void loadGraphReadsStageCountAsUnsigned() {
        byte[] blob = graph(130);
        assertEquals(0, device.loadGraph(blob, blob.length));
        assertArrayEquals(blob, stick.files.get("blobFile0"));
    }

    @Test
    public void loadGraphRejectsShortOrWrongVersionBlobsAndFailsWithTheStick() {
        byte[] blob = graph(1);
        // 490 of the 627 bytes is too short and gives -10, as does version 3 below.
        assertEquals(-10, device.loadGraph(blob, 490));
        blob[36] = 3;
        assertEquals(-10, device.loadGraph(blob, blob.length));
        blob[36] = 2;
        stick.pulled = true;
        assertEquals(-2, device.loadGraph(blob, blob.length));
        assertFalse(stick.files.containsKey("blobFile0"));
        stick.pulled = false;
        // The stick acks every write except the auxBuffer0 one, and that single refusal fails the
        // load with -2.
        stick.refused = "auxBuffer0";
        assertEquals(-2, device.loadGraph(blob, blob.length));
        stick.refused = null;
        // The graph whose aux buffer was refused took no id.
        assertEquals(0, device.loadGraph(blob, blob.length));
    }

    @Test
    public void inputsSendConfigOnceThenModeBlockAndHalves() {
        byte[] blob = graph(1);
        device.loadGraph(blob, blob.length);
        device.loadGraph(blob, blob.length);
        assertEquals(0, device.loadInputFloats(new float[] {1.5f, -2f, 0.25f, 3f}, 4, 1));
        // The first input writes a 40-byte config, a 16-byte mode block whose int at 12 is the job
        // id, and the halves under input1.
        assertEquals(40, stick.files.get("config").length);
        assertEquals(16, stick.files.get("mode").length);
        assertEquals(1, ByteUtils.readIntLE(stick.files.get("mode"), 12));
        assertArrayEquals(HalfFloat.floatsToHalfBytes(new float[] {1.5f, -2f, 0.25f, 3f}), stick.files.get("input1"));

        // Removing config shows that a second input on the same device does not write it again;
        // loadInput takes little-endian float bytes and sends them as halves.
        stick.files.remove("config");
        byte[] floatBytes = new byte[8];
        ByteUtils.writeIntLE(Float.floatToIntBits(0.5f), floatBytes, 0);
        ByteUtils.writeIntLE(Float.floatToIntBits(-4f), floatBytes, 4);
        assertEquals(0, device.loadInput(floatBytes, 8, 1));
        assertFalse(stick.files.containsKey("config"));
        assertArrayEquals(HalfFloat.floatBytesToHalfBytes(floatBytes), stick.files.get("input1"));
    }

    @Test
    public void getResultReadsOutputAndResultCodeOrNullWhenNothingIsQueued() {
        byte[] blob = graph(1);
        device.loadGraph(blob, blob.length);
        assertNull(device.getResult(0));
        // Only two floats go in while the graph gives four outputs, so the stick's zero padding
        // yields 1.5, -2, 0, 0.
        device.loadInputFloats(new float[] {1.5f, -2f}, 2, 0);
        // The int at 220 of the job's aux buffer comes back as params.resultCode when the result
        // is read.
        ByteUtils.writeIntLE(7, stick.files.get("auxBuffer0"), 220);
        assertArrayEquals(new float[] {1.5f, -2f, 0f, 0f}, device.getResult(0), 0f);
        InferenceParams params = ReflectionHelpers.getField(device, "params");
        assertEquals(7, params.resultCode);
        // Each input queues one result, so a second read with nothing new loaded gives null.
        assertNull(device.getResult(0));
    }

    @Test
    public void inputsOnOneThreadAndResultsOnAnotherStayInStep() throws Exception {
        byte[] blob = graph(1);
        device.loadGraph(blob, blob.length);
        final int[] loaded = {0};
        Thread inputs = new Thread(() -> {
            for (int i = 0; i < 300; i++) {
                loaded[0] += device.loadInputFloats(new float[] {1f, 2f, 3f, 4f}, 4, 0) == 0 ? 1 : 0;
            }
        });
        // Daemon, so a stuck input thread cannot keep the JVM from exiting.
        inputs.setDaemon(true);
        inputs.start();
        int read = 0;
        while (read < 300) {
            // Sampled before getResult: if the thread had already ended, every input was queued,
            // so a null afterwards means none is left and the loop can stop.
            boolean loading = inputs.isAlive();
            float[] result = device.getResult(0);
            if (result != null) {
                assertArrayEquals(new float[] {1f, 2f, 3f, 4f}, result, 0f);
                read++;
            } else if (!loading) {
                break;
            }
        }
        inputs.join();
        assertEquals(300, loaded[0]);
        assertEquals(300, read);
    }

    @Test
    public void getImageReadsFullOrZoomedFrame() {
        assertEquals(1920 * 1080 * 3, device.getImage(false).length);
        // The full frame is 1920 x 1080 x 3 bytes and is requested with 2 in the mode block's
        // first int.
        assertEquals(2, ByteUtils.readIntLE(stick.files.get("mode"), 0));
        // The stick sends the frame in pieces shorter than a chunk.
        stick.piece = 500;
        byte[] zoomed = device.getImage(true);
        assertEquals(691200, zoomed.length);
        assertEquals((byte) (691199 / 3), zoomed[691199]);
    }

    @Test
    public void getImageAtSendsPointAndQueuesAResult() {
        byte[] blob = graph(1);
        device.loadGraph(blob, blob.length);
        assertEquals(691200, device.getImageAt(0.5f, 0.25f, true, 0).length);
        byte[] mode = stick.files.get("mode");
        // getImageAt sends mode 1 with the point as two floats at 4 and 8 and the job at 12, and
        // it also queues a result for that job.
        assertEquals(1, ByteUtils.readIntLE(mode, 0));
        assertEquals(0.5f, Float.intBitsToFloat(ByteUtils.readIntLE(mode, 4)), 0f);
        assertEquals(0.25f, Float.intBitsToFloat(ByteUtils.readIntLE(mode, 8)), 0f);
        assertEquals(0, ByteUtils.readIntLE(mode, 12));
        assertEquals(4, device.getResult(0).length);
    }

    @Test
    public void unloadDropsJobsSoNumberingStartsAgain() {
        byte[] blob = graph(1);
        device.loadGraph(blob, blob.length);
        assertEquals(0, device.unload());
        assertEquals(0, device.loadGraph(blob, blob.length));
        // unload resets the numbering, so the reload takes id 0 and overwrites blobFile0 instead
        // of adding blobFile1.
        assertFalse(stick.files.containsKey("blobFile1"));
    }

    @Test
    public void closeShutsTheStickDown() {
        assertEquals(0, device.close());
        assertTrue(stick.shutdown);
    }
}
