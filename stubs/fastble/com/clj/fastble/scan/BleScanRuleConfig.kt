// Stand-in for the FastBle library (not served by any registry): scan rules. The app sets only the
// time-out, 0 (scan until cancelled), the only way the stand-in scans.
package com.clj.fastble.scan

class BleScanRuleConfig {
    class Builder {
        fun setScanTimeOut(timeOut: Long): Builder = this

        fun build(): BleScanRuleConfig = BleScanRuleConfig()
    }
}
