// Stand-in for the FastBle library (not served by any registry): notification callbacks.
package com.clj.fastble.callback

import com.clj.fastble.exception.BleException

abstract class BleNotifyCallback {
    abstract fun onNotifySuccess()
    abstract fun onNotifyFailure(exception: BleException?)
    abstract fun onCharacteristicChanged(data: ByteArray?)
}
