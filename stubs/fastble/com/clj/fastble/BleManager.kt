// Stand-in for the FastBle library (not served by any registry): the BLE entry point ConnectManager
// uses. There is no radio: scans, links, notifications and writes go to FakeHeadband, which a test
// (or a start script) drives to play the headband. Whether Bluetooth is on is read from the Android
// adapter (Robolectric's shadow adapter). Callbacks come on the main looper, as the library's do.
package com.clj.fastble

import android.app.Application
import android.bluetooth.BluetoothAdapter
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.callback.BleNotifyCallback
import com.clj.fastble.callback.BleScanCallback
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.scan.BleScanRuleConfig

class BleManager private constructor() {

    fun init(application: Application) {
    }

    fun initScanRule(config: BleScanRuleConfig) {
    }

    @Suppress("DEPRECATION")
    val isBlueEnable: Boolean
        get() = BluetoothAdapter.getDefaultAdapter()?.isEnabled == true

    fun scan(callback: BleScanCallback) {
        FakeHeadband.scan(callback, isBlueEnable)
    }

    fun cancelScan() {
        FakeHeadband.cancelScan()
    }

    fun connect(device: BleDevice, callback: BleGattCallback) {
        FakeHeadband.connect(device, callback)
    }

    fun notify(device: BleDevice, uuidService: String, uuidNotify: String, callback: BleNotifyCallback) {
        FakeHeadband.notify(device, callback)
    }

    fun write(device: BleDevice?, uuidService: String, uuidWrite: String, data: ByteArray, callback: BleWriteCallback) {
        FakeHeadband.write(device, data, callback)
    }

    fun disconnect(device: BleDevice?) {
        FakeHeadband.disconnect(device)
    }

    companion object {
        private val instance = BleManager()

        fun getInstance(): BleManager = instance
    }
}
