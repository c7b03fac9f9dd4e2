// Stand-in for the FastBle library (not served by any registry): the error handed to failure callbacks.
package com.clj.fastble.exception

class BleException(val description: String)
