// Stand-in for the FastBle library (not served by any registry): scan rules (only the time-out is
// set by the app; 0 scans until cancelled, the only form the stand-in offers).
package com.clj.fastble.scan

class BleScanRuleConfig(val scanTimeOut: Long) {
    class Builder {
        private var scanTimeOut = 10000L

        fun setScanTimeOut(timeOut: Long): Builder {
            scanTimeOut = timeOut
            return this
        }

        fun build(): BleScanRuleConfig = BleScanRuleConfig(scanTimeOut)
    }
}
