/*
 * Watches USB attach, detach and permission broadcasts and reports each outcome through three
 * abstract callbacks that a subclass implements. The constructor registers both receivers, so
 * onDestroy must be called to remove them. A newly attached device goes straight to openSucceed
 * when permission is held; otherwise permission is requested. The permission answer arrives at the
 * second receiver, which calls openSucceed or openFailed, and any detach calls disConnected.
 */
package com.taldaVo.library;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

    public abstract class HsDevice {
        public HsDevice(Context context) {
            mContext = context;
            initUsb();
        }

        private void initUsb(){
            mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);

            IntentFilter filter = new IntentFilter();
            filter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            // Attach events report the device at once when permission is held, else request it;
            // opening is then reported through the permission receiver.
            mContext.registerReceiver(mConnectReceiver,filter);

            // The permission result comes back as a broadcast with this action, which the receiver
            // below listens for; the intent stays mutable so the system can add its extras.
            mPermissionIntent = PendingIntent.getBroadcast(
                    mContext, 0, new Intent(ACTION_DEVICE_PERMISSION).setPackage(mContext.getPackageName()),
                    PendingIntent.FLAG_MUTABLE);
            IntentFilter permissionFilter = new IntentFilter(ACTION_DEVICE_PERMISSION);
            // From TIRAMISU on, a receiver registered at runtime must state whether it is
            // exported. RECEIVER_NOT_EXPORTED limits it to this app's own broadcasts, which the
            // package-scoped permission intent is.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                mContext.registerReceiver(mUsbReceiver, permissionFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                mContext.registerReceiver(mUsbReceiver, permissionFilter);
            }
        }

        public void onDestroy(){
            // Removes both receivers registered in initUsb. unregisterReceiver throws
            // IllegalArgumentException if a receiver is no longer registered, so this should run
            // once.
            mContext.unregisterReceiver(mUsbReceiver);
            mContext.unregisterReceiver(mConnectReceiver);
        }

        /**
         * Receivers registered without a Handler are called on the main thread, so these callbacks
         * run there.
         */
        public abstract void openSucceed(UsbDevice device);
        public abstract void openFailed();
        public abstract void disConnected();

        BroadcastReceiver mConnectReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (device != null) {
                        // When permission is already held, no permission broadcast follows.
                        if(!mUsbManager.hasPermission(device)){
                            mUsbManager.requestPermission(device, mPermissionIntent);
                        }else {
                            openSucceed(device);
                        }
                    }
                }
                // Fires for a detach of any USB device, without comparing it to the device that
                // was opened.
                if(UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)){
                    disConnected();
                }
            }
        };

        private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // openFailed fires when permission is denied or the device extra is missing.
                if (ACTION_DEVICE_PERMISSION.equals(action)) {
                    // The lock is this anonymous receiver, so it only orders this receiver's own
                    // callbacks.
                    synchronized (this) {
                        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        // A missing grant extra defaults to false and is treated as a denial.
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            if(device != null){
                                openSucceed(device);
                            }else {
                                openFailed();
                            }
                        }else {
                            openFailed();
                        }
                    }
                }
            }
        };


        private UsbManager mUsbManager;
        private Context mContext;
        private PendingIntent mPermissionIntent;
        /**
         * The permission PendingIntent and the receiver filter must use this same action for the
         * permission result to be delivered.
         */
        public static final String ACTION_DEVICE_PERMISSION = "com.taldaVo.USB_PERMISSION";
    }
