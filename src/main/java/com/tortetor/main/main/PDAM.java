package com.tortetor.main.main;

import android.app.admin.DeviceAdminReceiver;

// Device admin receiver: lets ActivityCreatePasscodeT.lockIfIdle lock the device
public class PDAM extends DeviceAdminReceiver {
}
