/*
 * Keeps one Bluetooth LE link, through FastBle, to a device advertising the name "BrainLink". It
 * scans, connects, subscribes to notifications, and runs a text command protocol over it: B07
 * sends the time, B15 reads settings, B11 writes settings, B08 authenticates and fetches records,
 * and B10 resets. Every reply arrives through the one notify callback, and liveData's ConnectState
 * acts as the state machine that decides what each reply means. Record bytes build up in
 * cacheBytes until an AA AA reply during SYNCDATA has startParseData decode one RecordModel.
 * Parsed records are uploaded through NetworkManager, saved to Room if that fails, and sent again
 * by init on the next start.
 */
package com.pelrinex.brainlinktune.manager

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast

import androidx.lifecycle.MutableLiveData

import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.callback.BleNotifyCallback
import com.clj.fastble.callback.BleScanCallback
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.clj.fastble.scan.BleScanRuleConfig
import com.pelrinex.brainlinktune.NetworkManager
import com.pelrinex.brainlinktune.TuneApplication
import com.pelrinex.brainlinktune.model.UserController
import com.pelrinex.brainlinktune.room.BrainModel
import com.pelrinex.brainlinktune.room.RecordModel
import com.pelrinex.brainlinktune.room.RecordRoomDatabase

import java.io.IOException
import java.util.Calendar

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONArray

/**
 * Used as a shared instance from getInstance; init must run before any scan or write, because
 * bleManager is only assigned there.
 */
class ConnectManager
{
    // The target of every write and of reconnectDevice. It is assigned only in onNotifySuccess, so
    // it stays null until a first notification subscription succeeds.
    private var device: BleDevice? = null
    // Accessing this before init throws UninitializedPropertyAccessException.
    private lateinit var bleManager: BleManager
    // Observers see this as status, and the class also reads it back as its own state, so every
    // reply handler branches on its current value.
    var liveData = MutableLiveData<ConnectState>()
    // Runs the time-sync resend loop and the sync watchdog runnable. It is cleared on disconnect
    // and on connect failure.
    val handler = Handler(Looper.getMainLooper())
    // Used only for the settings poll scheduled by postSettings. It is cleared when a 12-byte
    // settings block arrives or when the link drops.
    var settingHandler = Handler(Looper.getMainLooper())

    val deviceName = "BrainLink"

    // Holds the notified bytes of the record being received that were not taken as response codes.
    // It is emptied after each parsed record and at the start of each sync.
    private var cacheBytes = UByteArray(0)
    // Holds the records parsed during the current sync. They are uploaded, or stored in Room on
    // failure.
    private var dataSource: ArrayList<RecordModel> = arrayListOf()
    // Running count of bytes notified during SYNCDATA. It is divided by recordLength to give
    // progress.
    var receivedDataLength = 0
    // Number of records announced by the BB BB header. startParseData compares dataSource.size
    // with it to decide when to stop.
    private var recordCount = 0
    // Total expected bytes from the BB BB header, including 8 extra bytes per record.
    private var recordLength = 0
    var onSyncProgress: ((Float) -> Unit)? = null
    // When set, every notification is handed here raw and the protocol parsing is skipped. Its
    // presence also changes reconnect behaviour and suppresses the time sync after notify.
    var onReceivedData: ((ByteArray) -> Unit)? = null
    var onWriteComplete: ((Boolean) -> Unit)? = null
    var onComplete: (() -> Unit)? = null
    // Read cursor into cacheBytes used by readByte. It is reset to 0 after each record.
    private var index = 0
    // Ticks counted by the watchdog runnable. Each notification during SYNCDATA with a known
    // header sets it back to 0.
    var syncTimeCount = 0
    // Filled from any 3-byte notification.
    var firmware = ""
    // The first 8 hex characters of the settings block. "FFFFFFFF" means no user is bound.
    var hardIdentifier = ""
    var hardUserId: Long = 0
    // Hex characters 8 to 15 of the settings block.
    var presetString = ""
    // Hex characters 16 onward of the settings block; this is 8 characters for a 12-byte block.
    // getLanguage and getLight read single positions of it.
    var otherSetString = ""
    var syncId = ""
    // Records which sync variant ran last, so that retry repeats the same one.
    var syncWithId = true

    // The single caller waiting in sendData. The next write callback resumes it, whichever write
    // produced that callback.
    var continuation: Continuation<Boolean>? = null

    // Follows the adapter's power state. Turning on marks READY and scans; turning off marks OFF
    // and cancels the scan. Intermediate states fall through, and the Int.MIN_VALUE default
    // matches no case.
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?)
        {
            if (intent != null && intent.action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
            {
                val blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Int.MIN_VALUE)
                when (blueState)
                {
                    BluetoothAdapter.STATE_ON ->
                    {
                        liveData.value = ConnectState.READY
                        startScan()
                    }
                    BluetoothAdapter.STATE_OFF ->
                    {
                        liveData.value = ConnectState.OFF
                        stopScan()
                    }
                }
            }
        }
    }

    // Sets up FastBle and the broadcast receiver, then uploads records left over from earlier
    // failed uploads. It starts no scan itself; scanning begins when the adapter turns on or a
    // caller invokes startScan.
    fun init(application: Application)
    {
        // OFF is set first so that the state is OFF whenever the adapter is disabled.
        liveData.value = ConnectState.OFF

        bleManager = BleManager.getInstance()
        bleManager.init(application)

        val scanRuleConfig = BleScanRuleConfig.Builder().setScanTimeOut(0).build()
        bleManager.initScanRule(scanRuleConfig)

        if (bleManager.isBlueEnable)
        {
            liveData.value = ConnectState.READY
        }

        val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        application.registerReceiver(receiver, filter)

        // Runs on a plain thread because the DAO fetch is synchronous.
        Thread {
            val recordDao = RecordRoomDatabase.getDatabase(TuneApplication.instance()).recordDao()
            val records = recordDao.fetchAll()

            if (records.size > 0)
            {
                val array = JSONArray()
                for (record in records)
                {
                    array.put(record.toJSONObject())
                }

                val user = UserController.globalUser()
                val token = user?.token

                // Without a logged-in token the stored records stay in the database for a later
                // start.
                if (token != null)
                {
                    NetworkManager.uploadData(array, token, object : Callback
                    {
                        // On failure the rows are kept, so they are tried again at the next init.
                        override fun onFailure(call: Call, error: IOException)
                        {
                        }

                        // Any response clears the whole table.
                        override fun onResponse(call: Call, response: Response)
                        {
                            GlobalScope.launch { recordDao.deleteAll() }
                        }
                    })
                }
            }
        }.start()
    }

    // Stops at the first advertisement whose name equals deviceName exactly. Connecting begins
    // before the scan is cancelled.
    fun startScan()
    {
        bleManager.scan(object : BleScanCallback()
        {
            override fun onScanFinished(scanResultList: List<BleDevice>?)
            {
            }

            override fun onScanStarted(success: Boolean)
            {
            }

            override fun onScanning(result: BleDevice?)
            {
                if (result?.name != null)
                {
                    // Logs the address of every named device seen, not only matching ones.
                    Log.e("Scanning", result.mac)
                }
                if (result != null && result.name == deviceName)
                {
                    connectToDevice(result)
                    stopScan()
                }
            }
        })
    }

    private fun stopScan()
    {
        bleManager.cancelScan()
    }

    // Only disconnects. onDisConnected then reconnects to the same device when onReceivedData is
    // set, and rescans otherwise.
    fun reconnectDevice()
    {
        bleManager.disconnect(device)
    }

    private fun connectToDevice(device: BleDevice)
    {
        bleManager.connect(device, object : BleGattCallback()
        {
            override fun onStartConnect()
            {
            }

            override fun onConnectFail(device: BleDevice?, exception: BleException?)
            {
                liveData.value = ConnectState.CONNECTFAILED
                // Both handlers are cleared so that no time resend, watchdog tick or settings poll
                // runs against a link that is gone, and partial sync progress is dropped.
                settingHandler.removeCallbacksAndMessages(null)
                handler.removeCallbacksAndMessages(null)
                receivedDataLength = 0
                dataSource.clear()
                stopScan()

                // 未设置数据回调时重新搜索设备，否则直接重连上一次连接的设备
                if (onReceivedData == null)
                {
                    startScan()
                }
                else
                {
                    // Uses the stored device, not the callback's parameter. Before any notify has
                    // succeeded this is null and no retry is made.
                    this@ConnectManager.device?.let { connectToDevice(it) }
                }
            }

            // The protocol begins only after the notification subscription in notifyDevice.
            override fun onConnectSuccess(device: BleDevice?, gatt: BluetoothGatt?, status: Int)
            {
                if (device != null)
                {
                    notifyDevice(device)
                }
            }

            override fun onDisConnected(isActiveDisConnected: Boolean, device: BleDevice?, gatt: BluetoothGatt?, status: Int)
            {
                liveData.value = ConnectState.DISCONNECTED
                settingHandler.removeCallbacksAndMessages(null)
                handler.removeCallbacksAndMessages(null)
                receivedDataLength = 0
                dataSource.clear()
                stopScan()

                if (onReceivedData == null)
                {
                    startScan()
                }
                else
                {
                    // Here, unlike onConnectFail, the reconnect uses the device passed in by the
                    // callback.
                    device?.let { connectToDevice(it) }
                }
            }
        })
    }

    private fun notifyDevice(device: BleDevice)
    {
        bleManager.cancelScan()

        // One notify callback receives every reply from the device; writes go to a different
        // characteristic of the same service.
        bleManager.notify(device, "6e400001-b5a3-f393-e0a9-e50e24dcca9e", "6e400003-b5a3-f393-e0a9-e50e24dcca9e", object : BleNotifyCallback()
        {
            override fun onCharacteristicChanged(data: ByteArray?)
            {
                if (data != null)
                {
                    if (onReceivedData != null)
                    {
                        onReceivedData!!.invoke(data)
                    }
                    else
                    {
                        val uByteArray = data.toUByteArray()
                        // Builds a space-separated decimal dump used only for logging.
                        var blueData = ""
                        for (ub in uByteArray)
                        {
                            blueData = blueData + ub.toInt().toString()
                            blueData = "$blueData "
                        }
                        Log.e("blueData", blueData)

                        if (liveData.value == ConnectState.SYNCDATA && recordLength != 0 && recordCount != 0)
                        {
                            syncTimeCount = 0
                            receivedDataLength += uByteArray.size
                            // For example, 250 bytes received of a recordLength of 1000 gives
                            // 0.25. Overshoot is capped at 1.
                            val progress = receivedDataLength.toFloat() / recordLength.toFloat()
                            onSyncProgress?.invoke(if (progress > 1.0) 1.0f else progress)
                        }

                        if (!checkResponseCode(uByteArray))
                        {
                            // Only packets that checkResponseCode does not claim are cached, so
                            // 3-byte and 12-byte packets are appended as well.
                            cacheBytes += uByteArray
                        }

                        // The settings block is recognised only by its 12-byte length while in
                        // GETSETTING. This is the answer to B15 from getSettings or postSettings.
                        if (liveData.value == ConnectState.GETSETTING && uByteArray.size == 12)
                        {
                            Log.e("stop", "handler")
                            settingHandler.removeCallbacksAndMessages(null)

                            // Each byte becomes two upper-case hex digits (0x0A becomes "0A"), so
                            // 12 bytes make 24 characters.
                            val str = uByteArray.joinToString("") { hex -> hex.toString(16).padStart(2, '0').uppercase() }
                            hardIdentifier = str.substring(IntRange(0, 7))
                            presetString = str.substring(IntRange(8, 15))
                            otherSetString = str.substring(16 until str.length)

                            if (hardIdentifier != "FFFFFFFF")
                            {
                                try
                                {
                                    // Digits are read as decimal first, matching the %08d form
                                    // written by bindUserId. If letters are present the value is
                                    // read as hex instead, for example "0000ABCD" gives 43981.
                                    hardUserId = hardIdentifier.toLong()
                                }
                                catch (e: Exception)
                                {
                                    hardUserId = hardIdentifier.toLong(16)
                                }
                            }
                            else
                            {
                                // An unbound headband (FFFFFFFF) has no owner.
                                hardUserId = 0
                            }

                            // Completes the settings flows (bind, preset, language, light):
                            // SETSETTING, then AA AA, then GETSETTING, then this block. The
                            // callback is cleared so it fires only once.
                            onComplete?.invoke()
                            onComplete = null

                            liveData.value = ConnectState.CONNECTED
                        }
                    }
                }
            }

            // Records the device and starts the time sync, unless a raw-data consumer is attached.
            override fun onNotifySuccess()
            {
                this@ConnectManager.device = device
                liveData.value = ConnectState.SYNCTIME
                if (onReceivedData == null)
                {
                    syncTime()
                }
                Log.e("notify", "success")
            }

            override fun onNotifyFailure(exception: BleException?)
            {
                liveData.value = ConnectState.CONNECTFAILED
                Log.e("notify", "fail")
            }
        })
    }

    // Returns true when the packet is a protocol code that must not be cached. Any 2-byte packet
    // counts, even an unknown code, and so does an 8-byte BB BB header. Everything else returns
    // false.
    private fun checkResponseCode(data: UByteArray): Boolean
    {
        if (data.size == 2)
        {
            if (data[0].toInt() == 0xAA && data[1].toInt() == 0xAA)
            {
                responseSuccess()
            }
            else if (data[0].toInt() == 0xEE && data[1].toInt() == 0xEE)
            {
                //授权密码错误
                responseFail()
            }
            else if (data[0].toInt() == 0xDD && data[1].toInt() == 0xDD)
            {
                //上传完毕
                liveData.value = ConnectState.UPLOADDONE
            }
            else if (data[0].toInt() == 0xAB && data[1].toInt() == 0xAB)
            {
                //无数据
                responseNoData()
            }
            return true
        }
        else if (data.size == 8 && data[0].toInt() == 0xBB && data[1].toInt() == 0xBB)
        {
            //解析数据个数和长度
            recordCount = (data[2].toInt() shl 8) or (data[3].toInt())
            // Both fields are big-endian. For example, 00 02 00 00 01 F4 gives a count of 2 and a
            // body length of 500, so recordLength is 500 + 2 * 8 = 516.
            recordLength = ((data[4].toInt() shl 24) or (data[5].toInt() shl 16) or (data[6].toInt() shl 8) or data[7].toInt()) + recordCount * 8

            if (recordCount == 0)
            {
                responseNoData()
            }
            return true
        }
        else if (data.size == 3)
        {
            // Unsigned bytes print as decimal, so bytes 1, 2, 3 give "1.2.3".
            firmware = "${data[0]}.${data[1]}.${data[2]}"
        }
        return false
    }

    // AA AA is a generic acknowledgement, and its meaning comes from the current state. After
    // AUTHENTICATE, data transfer starts with the watchdog. During SYNCDATA it ends one record.
    // During SYNCTIME it acknowledges the clock. During GETSETTING it is ignored. After SETSETTING
    // the settings are read back. After RESET the caller is notified. Any other state becomes
    // CONNECTED.
    private fun responseSuccess()
    {
        if (liveData.value == ConnectState.AUTHENTICATE)
        {
            liveData.value = ConnectState.SYNCDATA
            // Starts the watchdog that declares SYNCFAILED after about 10 silent seconds.
            handler.postDelayed(runnable, 1000)
        }
        else if (liveData.value == ConnectState.SYNCDATA)
        {
            startParseData()
        }
        else if (liveData.value == ConnectState.SYNCTIME)
        {
            // Stops the 2-second time resend loop posted by syncTime.
            handler.removeCallbacksAndMessages(null)
            if (liveData.value == ConnectState.SYNCTIME)
            {
                // Starts polling settings only after the clock is confirmed.
                postSettings()
            }
        }
        else if (liveData.value != ConnectState.GETSETTING)
        {
            if (liveData.value == ConnectState.SETSETTING)
            {
                liveData.value = ConnectState.GETSETTING
                getSettings()
            }
            else if (liveData.value == ConnectState.RESET)
            {
                onComplete?.invoke()
                onComplete = null
            }
            else
            {
                Log.e("connect", liveData.value.toString())
                liveData.value = ConnectState.CONNECTED
            }
        }
    }

    private fun responseFail()
    {
        liveData.value = ConnectState.AUTHENTICATEFAILED
    }

    /*
     * 数据传输完毕，开始上传数据，成功后向硬件发送B08:02;
     * */
    private fun responseFinish()
    {
        // Upload happens only when the records arrived in a sync; otherwise the link simply
        // returns to CONNECTED.
        if (liveData.value == ConnectState.SYNCDATA)
        {
            handler.removeCallbacks(runnable)
            liveData.value = ConnectState.COMPLETE
            uploadData()
        }
        else
        {
            Log.e("finish", liveData.value.toString())
            liveData.value = ConnectState.CONNECTED
        }
    }

    /*
     * 收到AB AB，或收到BB BB且记录数为0时调用
     * */
    private fun responseNoData()
    {
        // Stops the watchdog so that an empty device does not later turn into SYNCFAILED.
        handler.removeCallbacks(runnable)
        liveData.value = ConnectState.NODATA
    }

    /*
     * 上传成功后，延时2秒向硬件发送指令B08:02；失败则保存到本地数据库
     * */
    private fun uploadData()
    {
        // Without a token, no request is made.
        liveData.value = ConnectState.UPLOADING
        val array = JSONArray()
        for (item in dataSource)
        {
            array.put(item.toJSONObject())
        }
        val user = UserController.globalUser()
        val token = user?.token
        if (token != null)
        {
            NetworkManager.uploadData(array, token, object : Callback
            {
                override fun onFailure(call: Call, error: IOException)
                {
                    Toast.makeText(TuneApplication.instance(), error.message, Toast.LENGTH_LONG).show()
                    liveData.value = ConnectState.UPLOADFAILED
                    // Unsent records go to Room. init uploads them at the next start and deletes
                    // them once the backend accepts them (code 0).
                    saveToDB()
                }

                override fun onResponse(call: Call, response: Response)
                {
                    // Only an answer with code 0 reaches here (TuneCallback sends the others to
                    // onFailure). Here the next B08:02; is sent 2 seconds later.
                    handler.postDelayed({ writeToBluetooth("B08:02;") }, 2000)
                }
            })
        }
    }

    // Launches one coroutine per record, so the inserts run concurrently with no fixed order.
    fun saveToDB()
    {
        for (record in dataSource)
        {
            GlobalScope.launch {
                val userDao = RecordRoomDatabase.getDatabase(TuneApplication.instance()).recordDao()
                userDao.insert(record)
                yield()
            }
        }
    }

    // Decodes cacheBytes as one record. The layout is CC CC, a 4-byte big-endian body length equal
    // to the cache size minus 6, seven BCD time bytes (second to year), a mode byte, one skipped
    // byte, attention and meditation pairs, and, in mode 1 only, 8 trailing bytes.
    private fun startParseData()
    {
        val item = RecordModel()

        run parse@{
            try
            {
                var bodyLength = 0
                // If the first byte is not 0xCC the second is not read, and bodyLength stays 0.
                if (readByte() == 0xCC && readByte() == 0xCC)
                {
                    // For example, 00 00 01 2C gives 300, which requires 306 cached bytes.
                    bodyLength = (readByte() shl 24) or (readByte() shl 16) or (readByte() shl 8) or readByte()
                }
                if (bodyLength != cacheBytes.size - 6)
                {
                    // On a mismatch the item stays empty but is still added below, so the record
                    // count keeps advancing.
                    return@parse
                }

                // 时间字段为BCD编码
                var bcd = readByte()
                // For example, 0x59 (89) gives 5 * 10 + 9 = 59.
                item.second = bcd / 16 * 10 + bcd % 16
                bcd = readByte()
                item.minute = bcd / 16 * 10 + bcd % 16
                bcd = readByte()
                item.hour = bcd / 16 * 10 + bcd % 16
                bcd = readByte()
                item.week = bcd / 16 * 10 + bcd % 16
                bcd = readByte()
                item.day = bcd / 16 * 10 + bcd % 16
                bcd = readByte()
                item.month = bcd / 16 * 10 + bcd % 16
                bcd = readByte()
                item.year = bcd / 16 * 10 + bcd % 16

                item.mode = readByte()
                val mode = item.mode
                readByte()

                // Mode 1 stops 8 bytes before the end. Other modes loop until readByte runs past
                // the end, and the catch ends the loop; with an odd number of bytes the last lone
                // attention byte is dropped.
                while (!(mode == 1 && index >= cacheBytes.size - 8))
                {
                    var attention = readByte()
                    // Values above 100 carry a flag in bit 7. In mode 3 or 4 the flag marks the
                    // 1-based position of the sample being read. For example, 0xB2 (178) is masked
                    // to 50, while 0xFF masks to 127 and becomes 0.
                    if (attention > 100)
                    {
                        if (mode == 3)
                        {
                            item.distracted.add(item.brains.size + 1)
                        }
                        else if (mode == 4)
                        {
                            item.encourage.add(item.brains.size + 1)
                        }
                        attention = attention and 127
                        if (attention > 100)
                        {
                            attention = 0
                        }
                    }
                    var meditation = readByte()
                    if (meditation > 100)
                    {
                        meditation = 0
                    }

                    val model = BrainModel(attention, meditation)
                    item.brains.add(model)
                }

                // The trailing block holds four pairs; the first byte of each pair is skipped and
                // the second is kept as red, yellow, green and undone.
                if (mode == 1)
                {
                    readByte()
                    item.red = readByte()
                    readByte()
                    item.yellow = readByte()
                    readByte()
                    item.green = readByte()
                    readByte()
                    item.undone = readByte()
                }
            }
            catch (e: IndexOutOfBoundsException)
            { }
        }

        // Invalid records are dumped to the log file as hex, but they are still kept and counted.
        if (!item.checkDataValid())
        {
            val str = cacheBytes.joinToString(" ") { hex -> hex.toString(16).padStart(2, '0').uppercase() }
            TuneApplication.instance().saveToLogFile(str)
        }

        dataSource.add(item)
        // Clears the buffer and cursor so the next record starts at its own CC CC.
        cacheBytes = UByteArray(0)
        index = 0

        // Invalid or empty records count toward recordCount too.
        if (dataSource.size < recordCount)
        {
            writeToBluetooth("B08:02;")
        }
        else
        {
            responseFinish()
        }
    }

    // Returns 0..255. Reading past the end throws IndexOutOfBoundsException, which startParseData
    // relies on to stop.
    private fun readByte(): Int
    {
        val value = cacheBytes[index].toInt()
        index++
        return value
    }

    private fun writeToBluetooth(str: String)
    {
        writeToBluetooth(str.encodeToByteArray())
    }

    // Both outcomes resume and clear any caller waiting in sendData.
    private fun writeToBluetooth(data: ByteArray)
    {
        bleManager.write(device, "6e400001-b5a3-f393-e0a9-e50e24dcca9e", "6e400002-b5a3-f393-e0a9-e50e24dcca9e", data, object : BleWriteCallback()
        {
            override fun onWriteFailure(exception: BleException?)
            {
                continuation?.resume(false)
                continuation = null
                Log.e("write", "fail")
            }

            override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray?)
            {
                continuation?.resume(true)
                continuation = null
                Log.e("write", "success")
            }
        })
    }

    // After a connect failure it restarts scanning. After an authentication, sync or upload
    // failure it repeats the last sync variant; with syncWithId and no logged-in user, nothing is
    // sent.
    fun retry()
    {
        if (liveData.value == ConnectState.CONNECTFAILED)
        {
            stopScan()
            startScan()
        }
        else if (liveData.value == ConnectState.AUTHENTICATEFAILED || liveData.value == ConnectState.SYNCFAILED || liveData.value == ConnectState.UPLOADFAILED)
        {
            if (syncWithId)
            {
                val id = UserController.globalUser()?.userId
                if (id != null)
                {
                    sync(id)
                }
            }
            else
            {
                sync()
            }
        }
    }

    // Authenticates with the identifier last read from the device. Each hex pair becomes a byte,
    // so "0000ABCD" is sent as B08:01, then 00 00 AB CD, then ";".
    fun sync()
    {
        syncWithId = false

        cacheBytes = UByteArray(0)
        dataSource = arrayListOf()
        receivedDataLength = 0

        val data = "B08:01".encodeToByteArray()
        val array = hardIdentifier.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        val end = ";".encodeToByteArray()
        val sendData = data + array + end
        liveData.value = ConnectState.AUTHENTICATE
        writeToBluetooth(sendData)
    }

    // Picks the hex form when it equals the stored identifier, and the decimal form otherwise. The
    // decimal digits are still packed as hex pairs. For example, "1234" gives x8 "000004D2" and d8
    // "00001234", sent as 00 00 12 34. A non-numeric userId throws NumberFormatException.
    fun sync(userId: String)
    {
        syncWithId = true
        syncId = userId

        cacheBytes = UByteArray(0)
        dataSource = arrayListOf()
        receivedDataLength = 0

        val data = "B08:01".encodeToByteArray()
        val x8 = String.format("%08X", userId.toInt())
        val d8 = String.format("%08d", userId.toInt())
        val identifier = if (x8 == hardIdentifier) {x8} else {d8}
        val array = identifier.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        val end = ";".encodeToByteArray()
        val sendData = data + array + end
        liveData.value = ConnectState.AUTHENTICATE
        writeToBluetooth(sendData)
    }

    private fun postSettings()
    {
        Log.e("post", "setting")
        // Waits 3 seconds, then sends B15 every second until the 12-byte settings block clears
        // settingHandler.
        settingHandler.postDelayed(object : Runnable { override fun run() { getSettings(); settingHandler.postDelayed(this, 1000) } }, 3000)
    }

    /*
     * 以BCD编码写入当前时间，状态仍为SYNCTIME时每2秒重发一次
     * */
    private fun syncTime()
    {
        // Runs at once on the main looper and reschedules itself only while the state is still
        // SYNCTIME, so any state change stops the loop.
        handler.post(object : Runnable { override fun run() {
            Log.e("runnable", "write time runnable")
            if (liveData.value == ConnectState.SYNCTIME) {
                Log.e("runnable", "write time")
                val instance = Calendar.getInstance()
                val year = instance.get(Calendar.YEAR)
                val month = instance.get(Calendar.MONTH) + 1
                val day = instance.get(Calendar.DAY_OF_MONTH)
                // Calendar's DAY_OF_WEEK starts at 1 for Sunday, so the week value sent is 0 to 6,
                // with Sunday as 0.
                val week = instance.get(Calendar.DAY_OF_WEEK) - 1
                val hour = instance.get(Calendar.HOUR_OF_DAY)
                val minute = instance.get(Calendar.MINUTE)
                val second = instance.get(Calendar.SECOND)

                val data = "B07:".encodeToByteArray()
                val end = ";".encodeToByteArray()
                val sendData =
                    data +
                    decToBcd(second).toByte() +
                    decToBcd(minute).toByte() +
                    decToBcd(hour).toByte() +
                    decToBcd(week).toByte() +
                    decToBcd(day).toByte() +
                    decToBcd(month).toByte() +
                    decToBcd(year - 2000).toByte() +
                    end

                writeToBluetooth(sendData)
                handler.postDelayed(this, 2000)
            }
        }})
    }

    // Valid for 0 to 99. For example, 59 gives 5 * 16 + 9 = 89 (0x59).
    private fun decToBcd(dec: Int): Int { return (dec / 10 * 16) + (dec % 10) }

    // A watchdog started when authentication succeeds. Notifications reset its counter, and
    // responseFinish and responseNoData remove it.
    private val runnable: Runnable = object : Runnable
    {
        override fun run()
        {
            syncTimeCount++
            Log.e("timecount", syncTimeCount.toString())

            if (syncTimeCount >= 10) // 连续10秒未收到同步数据，判定同步失败
            {
                liveData.value = ConnectState.SYNCFAILED

                syncTimeCount = 0
                receivedDataLength = 0
                handler.removeCallbacks(this)
            }
            else
            {
                handler.postDelayed(this, 1000)
            }
        }
    }

    // Suspends until the write callback resumes it with true or false.
    suspend fun sendData(bytes: ByteArray): Boolean = suspendCoroutine { cont ->
        // Set before the write: a write with no link may call back at once.
        continuation = cont
        writeToBluetooth(bytes)
    }

    // Sends the settings hex string as bytes; 24 hex characters become 12 bytes. The state change
    // makes the next AA AA trigger a read-back through getSettings.
    fun sendSettings(settings: String)
    {
        liveData.value = ConnectState.SETSETTING

        val data = "B11:".encodeToByteArray()
        val array = settings.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        val end = ";".encodeToByteArray()
        val sendData = data + array + end
        writeToBluetooth(sendData)
    }

    fun getSettings()
    {
        liveData.value = ConnectState.GETSETTING

        // Carries no payload; the device answers with the 12-byte settings block.
        val data = "B15:;".encodeToByteArray()
        writeToBluetooth(data)
    }

    fun bindUserId(userId: String, complete: () -> Unit)
    {
        onComplete = complete

        // For example, "42" becomes "00000042" and is sent as bytes 00 00 00 42. These read back
        // as all-digit hex, which the decimal-first parse in the notify callback turns back into
        // 42.
        val id8 = String.format("%08d", userId.toInt())
        sendSettings(id8 + presetString + otherSetString)
    }

    fun setPreset(preset: String, complete: () -> Unit)
    {
        onComplete = complete

        // Keeps the current identifier and other settings, and replaces only the preset part.
        sendSettings(hardIdentifier + preset + otherSetString)
    }

    fun checkAuthenticate(): Boolean
    {
        // True when the device reports no bound user.
        return "FFFFFFFF" == hardIdentifier
    }

    fun checkBindStatus(userId: String): Boolean
    {
        // Accepts both encodings. For example, "1234" matches "000004D2" or "00001234".
        val x8 = String.format("%08X", userId.toInt())
        val d8 = String.format("%08d", userId.toInt())

        return hardIdentifier == x8 || hardIdentifier == d8
    }

    fun reset(complete: () -> Unit)
    {
        liveData.value = ConnectState.RESET

        onComplete = complete

        val data = "B10:;".encodeToByteArray()
        writeToBluetooth(data)
    }

    fun getLanguage(): AudioLanguage
    {
        // The language is a single hex character at index 4 of otherSetString.
        val str = otherSetString.substring(IntRange(4, 4))
        return AudioLanguage.from(str)
    }

    fun setLanguage(language: AudioLanguage, complete: () -> Unit)
    {
        // The local copy changes before the write is confirmed.
        otherSetString = otherSetString.replaceRange(IntRange(4, 4), language.str)

        onComplete = complete

        sendSettings(hardIdentifier + presetString + otherSetString)
    }

    fun getLight(): BluetoothLight
    {
        // Reads the last character, which is index 7 when otherSetString has 8 characters, the
        // same position setLight writes.
        val str = otherSetString.last().toString()
        return BluetoothLight.from(str)
    }

    fun setLight(light: BluetoothLight, complete: () -> Unit)
    {
        otherSetString = otherSetString.replaceRange(IntRange(7, 7), light.str)

        onComplete = complete

        sendSettings(hardIdentifier + presetString + otherSetString)
    }

    companion object
    {
        private var sharedInstance: ConnectManager? = null

        // Returns the shared instance, creating it on the first call.
        fun getInstance(): ConnectManager
        {
            return sharedInstance ?: synchronized(this) {
                ConnectManager().also { sharedInstance = it }
            }
        }
    }
}
