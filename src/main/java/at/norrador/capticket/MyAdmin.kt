package at.norrador.capticket

import android.app.admin.DeviceAdminReceiver

/**
 * empty Object which may be defined as DeviceAdminReceiver in the manifest
 */
class MyAdmin : DeviceAdminReceiver()
