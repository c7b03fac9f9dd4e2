// Stand-in for the FastBle library (not served by any registry): write callbacks.
package com.clj.fastble.callback

import com.clj.fastble.exception.BleException

abstract class BleWriteCallback {
    abstract fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray?)
    abstract fun onWriteFailure(exception: BleException?)
}
