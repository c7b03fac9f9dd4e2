package com.pelrinex.brainlinktune.manager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/*
 * Firmware and music upgrade over the headband link, in ConnectManager's frame form: "Bnn:" in ASCII,
 * a binary payload, ";". Numbers are big-endian. The device answers AA AA (ready / stored) or EE EE
 * (refused); its answers reach us through ConnectManager.onReceivedData.
 *   B20:;                               chip type asked; answer "st" or "at" (two ASCII bytes)
 *   B21:<kind 1><size 4><packets 2>;    a file starts; kind 01 = firmware, 02 = music; AA AA when ready
 *   B22:<index 2><1..128 bytes>;        one packet of that file, index from 0; AA AA when stored
 *   B23:<kind 1>;                       the file is whole; AA AA once installed
 *   B24:;                               upgrade cancelled (no answer awaited)
 * The music files go first, in the order given, then the firmware. Once the firmware's B23 is
 * acknowledged the device has everything (FINISH) and may restart. A refusal or a failed write stops
 * the upgrade and drops the link, which UpgradeActivity reports as a failure.
 */
class UpgradeManager {

    var state = UpgradeState.BEGIN

    private val connectManager = ConnectManager.getInstance()
    private val replies = Channel<ByteArray>(Channel.UNLIMITED)
    private var binPackets: List<ByteArray> = listOf()
    private val musicPackets: ArrayList<List<ByteArray>> = arrayListOf()
    private var job: Job? = null

    fun getCPUType(complete: (String) -> Unit) {
        GlobalScope.launch(Dispatchers.Main) {
            listen()
            if (connectManager.sendData("B20:;".encodeToByteArray())) {
                complete(String(replies.receive()))
            }
        }
    }

    fun parseBinBytes(bytes: ByteArray) {
        binPackets = cut(bytes)
    }

    fun parseMusicBytes(bytes: ByteArray) {
        musicPackets.add(cut(bytes))
    }

    fun upgrade(progress: (Float) -> Unit) {
        val files = musicPackets.map { Pair(2, it) } + Pair(1, binPackets)
        val total = files.sumOf { it.second.size + 2 }
        var done = 0

        job = GlobalScope.launch(Dispatchers.Main) {
            listen()
            for ((kind, packets) in files) {
                state = UpgradeState.REQUEST
                val size = packets.sumOf { it.size }
                if (!step(frame(21, byteArrayOf(kind.toByte()) + int(size, 4) + int(packets.size, 2)))) return@launch fail()
                state = UpgradeState.START
                progress(++done / total.toFloat())

                state = if (kind == 1) UpgradeState.SENDING else UpgradeState.MUSICSENDING
                for ((index, packet) in packets.withIndex()) {
                    if (!step(frame(22, int(index, 2) + packet))) return@launch fail()
                    progress(++done / total.toFloat())
                }

                if (kind == 2) state = UpgradeState.MUSICFINISH
                if (!step(frame(23, byteArrayOf(kind.toByte())))) return@launch fail()
                state = if (kind == 1) UpgradeState.FINISH else UpgradeState.MUSICSUCCESS
                progress(++done / total.toFloat())
            }
        }
    }

    fun cancelUpgrade() {
        job?.cancel()
        if (state != UpgradeState.BEGIN && state != UpgradeState.FINISH) {
            GlobalScope.launch(Dispatchers.Main) { connectManager.sendData("B24:;".encodeToByteArray()) }
        }
        state = UpgradeState.BEGIN
    }

    private fun listen() {
        connectManager.onReceivedData = { replies.trySend(it) }
    }

    private suspend fun step(bytes: ByteArray): Boolean {
        if (!connectManager.sendData(bytes)) return false
        val reply = replies.receive()
        return reply.size == 2 && reply[0] == 0xAA.toByte() && reply[1] == 0xAA.toByte()
    }

    private fun fail() {
        // Cleared first: ConnectManager then scans and links anew with the time sync, instead of
        // relinking without it and staying in SYNCTIME.
        connectManager.onReceivedData = null
        connectManager.reconnectDevice()
    }

    private fun frame(command: Int, payload: ByteArray): ByteArray =
        "B$command:".encodeToByteArray() + payload + ";".encodeToByteArray()

    private fun int(value: Int, length: Int): ByteArray =
        ByteArray(length) { i -> (value shr (8 * (length - 1 - i))).toByte() }

    private fun cut(bytes: ByteArray): List<ByteArray> =
        (bytes.indices step 128).map { bytes.copyOfRange(it, minOf(it + 128, bytes.size)) }
}
