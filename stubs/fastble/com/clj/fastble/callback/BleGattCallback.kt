// Stand-in for the FastBle library (not served by any registry): connection callbacks.
package com.clj.fastble.callback

import android.bluetooth.BluetoothGatt
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException

abstract class BleGattCallback {
    abstract fun onStartConnect()
    abstract fun onConnectFail(device: BleDevice?, exception: BleException?)
    abstract fun onConnectSuccess(device: BleDevice?, gatt: BluetoothGatt?, status: Int)
    abstract fun onDisConnected(isActiveDisConnected: Boolean, device: BleDevice?, gatt: BluetoothGatt?, status: Int)
}
