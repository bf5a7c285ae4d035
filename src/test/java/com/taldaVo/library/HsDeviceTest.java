/*
 * Checks how HsDevice handles USB broadcasts in a Robolectric context. watch builds a watcher
 * whose three callbacks append to calls, and broadcast sends an intent and then idles the main
 * looper, so the receivers have run before the next step. One test lets the shadow UsbManager hold
 * the permission, so an attach opens the device at once. The other makes the USB service answer
 * that permission is missing and records the pending intent HsDevice asks with, then walks through
 * a grant, stray permission broadcasts, a detach and destroy.
 */
package com.taldaVo.library;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.taldaVo.library.stick.StickDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HsDeviceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> calls = new ArrayList<>();
    private final List<PendingIntent> requests = new ArrayList<>();

    @Test
    public void opensAtOnceOnAttachWhenPermissionIsHeld() {
        UsbDevice device = StickDevice.create();
        // Registering the device with permission granted means the attach below needs no
        // permission request.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        HsDevice watcher = watch();
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        watcher.onDestroy();
        assertEquals("[open " + device.getDeviceName() + "]", calls.toString());
    }

    @Test
    public void asksPermissionOnAttachThenReportsGrantAndDetachUntilDestroyed() throws Exception {
        // The system's USB service records the permission requests it is asked for.
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // The proxy answers false to every boolean call and null to the rest, so the device reads
        // as having no permission; args[2] is requestDevicePermission's PendingIntent.
        ReflectionHelpers.setField(usbManager, "mService", Proxy.newProxyInstance(
                IUsbManager.class.getClassLoader(), new Class<?>[] {IUsbManager.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("requestDevicePermission")) {
                        requests.add((PendingIntent) args[2]);
                    }
                    return method.getReturnType() == boolean.class ? false : null;
                }));
        HsDevice watcher = watch();
        UsbDevice device = StickDevice.create();

        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        assertEquals(1, requests.size());
        // The user grants it: the system answers through the pending intent.
        requests.get(0).send(context, 0, new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        shadowOf(Looper.getMainLooper()).idle();
        // Neither of these carries a device or the system's granted flag, and the expected calls
        // show each one reported as openFailed.
        broadcast(new Intent(HsDevice.ACTION_DEVICE_PERMISSION).putExtra("permission", false));
        broadcast(new Intent(HsDevice.ACTION_DEVICE_PERMISSION).putExtra("permission", true));
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        watcher.onDestroy();
        // After onDestroy this detach must reach no callback: the expected list ends with a single
        // gone.
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));

        assertEquals("[open " + device.getDeviceName() + ", failed, failed, gone]", calls.toString());
    }

    private HsDevice watch() {
        return new HsDevice(context) {
            @Override public void openSucceed(UsbDevice device) { calls.add("open " + device.getDeviceName()); }
            @Override public void openFailed() { calls.add("failed"); }
            @Override public void disConnected() { calls.add("gone"); }
        };
    }

    private void broadcast(Intent intent) {
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
