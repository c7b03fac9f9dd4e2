// Stand-in for the FastBle library (not served by any registry): the air and the headband behind
// BleManager, for a test or a start script to play the device. The real library's callback order is
// kept: a scan reports each device in range once (onScanStarted, onScanning..., onScanFinished when
// cancelled); connect gives onStartConnect then onConnectSuccess (onConnectFail after 10 s when the
// device is not in range); notify gives onNotifySuccess, then onCharacteristicChanged for each
// deliver(); write gives onWriteSuccess(1, 1, data) or onWriteFailure with no link; a link closed
// gives onDisConnected. Every callback is posted to the main looper. Writes are kept whole
// (no 20-byte split).
package com.clj.fastble

import android.os.Handler
import android.os.Looper
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.callback.BleNotifyCallback
import com.clj.fastble.callback.BleScanCallback
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import java.util.Collections

object FakeHeadband {
    private var handler = Handler(Looper.getMainLooper())
    private val inRange = arrayListOf<BleDevice>()
    private val scanned = arrayListOf<BleDevice>()
    private var scanCallback: BleScanCallback? = null
    private var connected: BleDevice? = null
    private var gattCallback: BleGattCallback? = null
    private var notifyCallback: BleNotifyCallback? = null

    /** Every frame the app wrote to the connected device, in order. */
    val written: MutableList<ByteArray> = Collections.synchronizedList(arrayListOf())

    /** Called on the main looper after each write's onWriteSuccess; the headband answers with deliver(). */
    var onWrite: ((ByteArray) -> Unit)? = null

    /** A device advertising this name appears; a running scan reports it. */
    fun putInRange(name: String, mac: String) {
        val device = BleDevice(name, mac)
        inRange.add(device)
        scanCallback?.let { report(it, device) }
    }

    /** The headband notifies these bytes to the app. */
    fun deliver(bytes: ByteArray) {
        val callback = notifyCallback ?: throw IllegalStateException("no headband link with notifications on")
        val data = bytes.copyOf()
        handler.post { callback.onCharacteristicChanged(data) }
    }

    /** Forgets devices, link, writes and pending callbacks (between tests). */
    fun reset() {
        handler.removeCallbacksAndMessages(null)
        handler = Handler(Looper.getMainLooper())
        inRange.clear()
        scanned.clear()
        scanCallback = null
        unlink()
        written.clear()
        onWrite = null
    }

    internal fun scan(callback: BleScanCallback, enabled: Boolean) {
        if (!enabled) {
            handler.post { callback.onScanStarted(false) }
            return
        }
        scanCallback = callback
        scanned.clear()
        handler.post { callback.onScanStarted(true) }
        for (device in inRange.toList()) {
            report(callback, device)
        }
    }

    internal fun cancelScan() {
        val callback = scanCallback ?: return
        scanCallback = null
        val list = scanned.toList()
        handler.post { callback.onScanFinished(list) }
    }

    internal fun connect(device: BleDevice, callback: BleGattCallback) {
        handler.post { callback.onStartConnect() }
        if (inRange.any { it.mac == device.mac }) {
            connected = device
            gattCallback = callback
            notifyCallback = null
            handler.post { callback.onConnectSuccess(device, null, 0) }
        } else {
            handler.postDelayed({ callback.onConnectFail(device, BleException()) }, 10000)
        }
    }

    internal fun notify(device: BleDevice, callback: BleNotifyCallback) {
        if (connected?.mac == device.mac) {
            notifyCallback = callback
            handler.post { callback.onNotifySuccess() }
        } else {
            handler.post { callback.onNotifyFailure(BleException()) }
        }
    }

    internal fun write(device: BleDevice?, data: ByteArray, callback: BleWriteCallback) {
        if (device != null && connected?.mac == device.mac) {
            val frame = data.copyOf()
            written.add(frame)
            handler.post {
                callback.onWriteSuccess(1, 1, frame)
                onWrite?.invoke(frame)
            }
        } else {
            handler.post { callback.onWriteFailure(BleException()) }
        }
    }

    internal fun disconnect(device: BleDevice?) {
        if (device == null || connected?.mac != device.mac) {
            return
        }
        val callback = gattCallback
        unlink()
        handler.post { callback?.onDisConnected(true, device, null, 0) }
    }

    private fun report(callback: BleScanCallback, device: BleDevice) {
        scanned.add(device)
        handler.post {
            if (scanCallback === callback) {
                callback.onScanning(device)
            }
        }
    }

    private fun unlink() {
        connected = null
        gattCallback = null
        notifyCallback = null
    }
}
