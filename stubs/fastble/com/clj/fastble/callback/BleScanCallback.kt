// Stand-in for the FastBle library (not served by any registry): scan callbacks.
package com.clj.fastble.callback

import com.clj.fastble.data.BleDevice

abstract class BleScanCallback {
    abstract fun onScanStarted(success: Boolean)
    abstract fun onScanning(result: BleDevice?)
    abstract fun onScanFinished(scanResultList: List<BleDevice>?)
}
