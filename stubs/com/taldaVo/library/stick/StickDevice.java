/*
 * Stand-in for the USB inference stick: builds the UsbDevice it shows the host, whose
 * interface 0 holds a bulk OUT and a bulk IN endpoint.
 */
package com.taldaVo.library.stick;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;

    public class StickDevice
    {
        public static UsbDevice create()
        {
            UsbInterface usbInterface = new UsbInterface(0, 0, "stick", 255, 0, 0);
            usbInterface.setEndpoints(new UsbEndpoint[] {
                    new UsbEndpoint(0x01, 2, 512, 0),
                    new UsbEndpoint(0x81, 2, 512, 0) });
            UsbConfiguration configuration = new UsbConfiguration(1, "stick", 0x80, 250);
            configuration.setInterfaces(new UsbInterface[] { usbInterface });
            return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0,
                    "stand-in", "stick", "1.0", new UsbConfiguration[] { configuration }, "0",
                    false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                        @Override
                        public String getSerial(String packageName)
                        {
                            return "0";
                        }
                    });
        }
    }
