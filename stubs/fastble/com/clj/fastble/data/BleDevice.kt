// Stand-in for the FastBle library (not served by any registry): a device seen by a scan.
package com.clj.fastble.data

class BleDevice(val name: String?, val mac: String)
