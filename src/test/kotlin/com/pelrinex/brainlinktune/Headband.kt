/*
 * Simulates the headband on top of FakeHeadband. Building a Headband replaces
 * FakeHeadband.onWrite, so every frame the app writes afterwards reaches answer. answer picks a
 * reply by the frame's four-character command prefix and delivers the reply bytes back. The
 * settings string holds the device's 12 setting bytes as 24 hex digits, and binding, reset and
 * settings reads all read or change it. Queued records go out one per request during an upload and
 * are dropped only when the upload closes after the last one. bluetoothOn switches the adapter on
 * and checks the connection state that follows.
 */
package com.pelrinex.brainlinktune

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Looper
import com.clj.fastble.FakeHeadband
import com.pelrinex.brainlinktune.manager.ConnectManager
import com.pelrinex.brainlinktune.manager.ConnectState
import org.junit.Assert.assertEquals
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Plays the headband: answers each frame the app writes the way the device does. */
internal class Headband(var settings: String) {
    /**
     * Record bodies waiting on the device. Each goes out framed by next, and the queue is cleared
     * only at the end of a finished upload.
     */
    val records = ArrayDeque<ByteArray>()
    /**
     * Index of the next record to send. It is reset to 0 when an upload starts, so a repeated
     * upload sends the same records again.
     */
    private var sent = 0

    init {
        // Only the most recently built Headband answers, because each one overwrites this single
        // hook.
        FakeHeadband.onWrite = ::answer
    }

    private fun answer(f: ByteArray) {
        when (String(f, 0, 4)) {
            "B07:", "B21:", "B22:", "B23:" -> send(0xAA, 0xAA)
            "B10:" -> { settings = "FFFFFFFF" + settings.substring(8); send(0xAA, 0xAA) } // reset: unbound
            "B15:" -> { FakeHeadband.deliver(hex(settings)); send(1, 0, 9) } // settings, then firmware 1.0.9
            "B11:" -> { settings = f.copyOfRange(4, 16).joinToString("") { "%02X".format(it) }; send(0xAA, 0xAA) }
            "B20:" -> FakeHeadband.deliver("st".toByteArray())
            "B08:" -> when {
                // f[5] holds the ASCII digit '1' when an upload starts. Frame bytes 6 to 9 must
                // equal the first four settings bytes: settings beginning 00001234 match only the
                // id bytes 00 00 12 34.
                f[5] == '1'.code.toByte() && !f.copyOfRange(6, 10).contentEquals(hex(settings).copyOf(4)) -> send(0xEE, 0xEE) // not its id
                f[5] == '1'.code.toByte() -> {
                    sent = 0
                    send(0xAA, 0xAA)
                    val total = records.sumOf { it.size }
                    // Header with the record count and the total body length split into a high and
                    // a low byte. Bodies of 15 and 21 bytes give a total of 36, sent as 0 and 36.
                    send(0xBB, 0xBB, 0, records.size, 0, 0, total shr 8, total and 255)
                    next()
                }
                // Records are cleared only after every one has been sent. An upload cut off
                // earlier finds them all again next time.
                sent == records.size -> { records.clear(); send(0xDD, 0xDD) } // uploaded: only now are they gone
                else -> next()
            }
        }
    }

    private fun next() {
        val body = records[sent++]
        // Each record is framed by six header bytes whose last byte is the body length.
        FakeHeadband.deliver(bytes(0xCC, 0xCC, 0, 0, 0, body.size) + body)
        send(0xAA, 0xAA)
    }

    private fun send(vararg v: Int) = FakeHeadband.deliver(bytes(*v))
}

/**
 * Keeps each value's low eight bits, so 0xAA becomes the signed byte -86.
 */
internal fun bytes(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }

/**
 * Reads two hex digits per byte, so "0A1B" gives the bytes 0x0A and 0x1B.
 */
internal fun hex(s: String) = s.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

/** Bluetooth goes on; with a headband in range the app links, sets its clock and reads its settings. */
@Suppress("DEPRECATION")
internal fun bluetoothOn(headband: Headband?): Headband? {
    if (headband != null) FakeHeadband.putInRange(ConnectManager.getInstance().deviceName, "C0:FF:EE:00:00:01")
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
    RuntimeEnvironment.getApplication().sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
    shadowOf(Looper.getMainLooper()).idle() // linked, clock set
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)) // settings read
    // Without a headband in range the manager stops at READY.
    assertEquals(if (headband == null) ConnectState.READY else ConnectState.CONNECTED, ConnectManager.getInstance().liveData.value)
    return headband
}
