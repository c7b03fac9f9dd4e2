// Stand-in for the FastBle library (not served by any registry): the error handed to failure callbacks
// (the app reads nothing from it).
package com.clj.fastble.exception

class BleException
