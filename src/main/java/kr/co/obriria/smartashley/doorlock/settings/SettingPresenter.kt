/*
 * Turns the settings screen's actions on a door lock into BLE requests and turns each device reply
 * into screen updates. Each public action shows a spinner and hands a request type to the shared
 * BLEModel, usually on a new worker thread; BLEModel answers through onComplete, onError or
 * onDeviceDisconnected, which branch on that same type. Direct-key actions take two rounds: a
 * one-byte key exchange runs first, and its reply derives the key and starts the real request
 * chosen by currentDkeyType, currentPermission and id. User data moves in chunks, with each reply
 * requesting the next chunk.
 */
package kr.co.obriria.smartashley.doorlock.settings

import android.content.Context
import android.content.DialogInterface

import com.pelsato.virditechblemanager.VirdiBLeDataUtil
import com.pelsato.virditechblemanager.packet.HeaderPacket16

import java.security.SecureRandom

import kr.co.obriria.smartashley.R
import kr.co.obriria.smartashley.common.BaseApplication
import kr.co.obriria.smartashley.common.BaseValue
import kr.co.obriria.smartashley.common.BaseValue.REQUEST_BLE_TYPE.*
import kr.co.obriria.smartashley.model.BLEModel
import kr.co.obriria.smartashley.model.DataBaseModel
import kr.co.obriria.smartashley.reference.Encryption
import kr.co.obriria.smartashley.reference.Utils
import kr.co.obriria.smartashley.reference.ble.BLEProtocol
import kr.co.obriria.smartashley.structure.RTCConfigPacket
import kr.co.obriria.smartashley.structure.TerminalConfigPacket

/**
 * Implements BLEModel.BleConstract, so every BLE result for the requests issued here comes back
 * through onComplete, onError and onDeviceDisconnected, and is passed on to the View.
 */
class SettingPresenter(internal var mContext: Context, view: View) : BLEModel.BleConstract {
    /**
     * Destination passed to View.onReceiveUser on every chunk of a user download; it is set before
     * the first request and cleared when the device reports the end.
     */
    private var currentFilePath: String? = null
    private var bleModel: BLEModel
    internal var view: View
    /**
     * Number of chunks in the current upload. Set to 5000 in init and replaced by sendUser(Array)
     * before any upload starts.
     */
    private var send_total: Int = 0
    /**
     * Count of chunks already handed to BLEModel; it is increased before each send, so it also
     * indexes the next chunk to send.
     */
    private var send_idx: Int = 0
    /**
     * Chunks of the current upload. They are read again from onComplete, so the array must stay
     * unchanged until the upload ends.
     */
    private lateinit var send_Data: Array<ByteArray>
    /**
     * Chooses which request the key-exchange reply starts. It must be set before exchangeKey, or
     * reading it in onComplete throws because it is lateinit.
     */
    private lateinit var currentDkeyType: SettingPresenter.TYPE_KEY
    /**
     * This side's random byte from the last key exchange; the reply handler reads it again to
     * derive the key.
     */
    private lateinit var mobileRandomKey: ByteArray
    /**
     * Target slot for the with-ID direct-key requests that run after a key exchange; it is stored
     * here because the request is only sent once the reply arrives.
     */
    internal var id: Int = 0
    /**
     * Set by the caller before setTime; when the time reply arrives, a confirmation is shown only
     * while this is true, and the flag is then reset to false.
     */
    var isSetTimeClicked: Boolean = false
    /**
     * Master or user role for the dummy direct-key requests; like currentDkeyType, it must be set
     * before the key exchange whose reply reads it.
     */
    private lateinit var currentPermission: SettingPresenter.TYPE_PERMISSION

    /**
     * Screen contract driven by this presenter. Count callbacks receive param1 and param2 of the
     * reply header as the pair of numbers they take.
     */
    interface View {
        fun finish()

        fun showMessage(message: String)

        fun showMessage(message: String, listener: DialogInterface.OnClickListener?)

        fun showMessage(message: String, positiveButton: String, listener: DialogInterface.OnClickListener?)

        fun showLoading()

        fun hideLoading()

        fun onFailBLE(error: String)

        fun refreshView()

        fun onSuccessEnrollDKey(registered: Int, total: Int)

        fun onSuccessDeleteDKey(registered: Int, total: Int)

        fun onSuccessDeleteAllDKey(registered: Int, total: Int)

        fun onDisconnected()

        fun onSuccessEditMasterCard(registered: Int, total: Int)

        fun onSuccessEditFinger(userTemplate: Int, masterTemplate: Int)

        fun onSuccessEditUserCard(registered: Int, total: Int)

        fun onSuccessManagerForDummy(masterCount: Int, userCount: Int)

        fun onSuccessSetTime(time: String)

        fun onSuccessGetTime()

        fun onSuccessSetUserPWAuth(auth: Boolean)

        fun onSuccessSetUserAuth(auth: Boolean)

        fun onSuccessSetLFDLevel(level: Int)

        fun onReceiveUser(filePath: String?, userData: ByteArray?)
    }

    /**
     * The request to start once a key-exchange reply arrives; onComplete maps each value to one
     * private helper below.
     */
    enum class TYPE_KEY {
        ENROLL_DKEY, ENROLL_DKEY_WITH_ID, DELETE_DKEY, DELETE_DKEY_WITH_ID, DELETE_DKEY_ALL,
        ENROLL_DKEY_WITH_ID_FOR_DUMMY, DELETE_DKEY_FOR_DUMMY, ENROLL_CARD_AND_DKEY_WITH_ID_FOR_DUMMY
    }

    enum class TYPE_PERMISSION {
        MASTER, USER
    }

    /**
     * Registering this presenter as BLEModel's callback here means replies are routed to it from
     * the start.
     */
    init {
        this.view = view
        bleModel = BLEModel.getInstance(mContext, this)
        send_total = 5000
    }

    /**
     * Points BLEModel's callbacks at this presenter again, for example after the screen takes
     * control back.
     */
    fun setCallback() {
        bleModel.setCallback(this)
    }

    fun setBackgroundCallback() {
        bleModel.setBackgroundCallback()
    }

    /**
     * Runs from the key-exchange reply, on whatever thread delivers it, and not on a new worker
     * thread. The value -1 is passed as the ID for requests without an ID.
     */
    private fun enrollDKey(dkey: ByteArray) {
        view.showLoading()
        bleModel.enrollDKey(TYPE_BLE_REGISTER_DKEY, dkey, -1)
    }

    /**
     * Asks for one chunk of user data; the reply handler calls this again for each chunk until the
     * device signals the end.
     */
    private fun receiveUser() {
        Thread(Runnable { bleModel.receiveUser(TYPE_BLE_RECEIVE_USER_FOR_DUMMUY) }).start()
    }

    /**
     * Sends one upload chunk. The flag is true only for the chunk that brings send_idx up to
     * send_total, so with 3 chunks the flags are false, false, true.
     */
    private fun sendUser(data: ByteArray) {
        Thread(Runnable {
            send_idx++
            if (send_idx == send_total)
                bleModel.sendUser(TYPE_BLE_SEND_USER_FOR_DUMMUY, true, data)
            else
                bleModel.sendUser(TYPE_BLE_SEND_USER_FOR_DUMMUY, false, data)
        }).start()
    }

    private fun deleteDKey(dkey: ByteArray) {
        view.showLoading()
        bleModel.deleteDKey(TYPE_BLE_DELETE_DKEY, dkey, -1)
    }

    private fun enrollDKey(dkey: ByteArray, id: Int) {
        view.showLoading()
        bleModel.enrollDKey(TYPE_BLE_REGISTER_DKEY_WITH_ID, dkey, id)
    }

    /**
     * Same call for both roles; only the boolean passed to BLEModel differs, true for MASTER and
     * false for USER.
     */
    private fun enrollDKeyForDummy(permission: SettingPresenter.TYPE_PERMISSION, dkey: ByteArray, id: Int) {
        view.showLoading()
        when (permission) {
            SettingPresenter.TYPE_PERMISSION.MASTER -> bleModel.enrollDKeyForDummy(TYPE_BLE_REGISTER_DKEY_FOR_DUMMY, true, dkey, id)
            SettingPresenter.TYPE_PERMISSION.USER -> bleModel.enrollDKeyForDummy(TYPE_BLE_REGISTER_DKEY_FOR_DUMMY, false, dkey, id)
        }
    }

    private fun enrollCardAndDKeyForDummy(permission: SettingPresenter.TYPE_PERMISSION, dkey: ByteArray, id: Int) {
        view.showLoading()
        when (permission) {
            SettingPresenter.TYPE_PERMISSION.MASTER -> bleModel.enrollCardAndDKeyForDummy(TYPE_BLE_REGISTER_CARD_AND_DKEY_FOR_DUMMY, true, dkey, id)
            SettingPresenter.TYPE_PERMISSION.USER -> bleModel.enrollCardAndDKeyForDummy(TYPE_BLE_REGISTER_CARD_AND_DKEY_FOR_DUMMY, false, dkey, id)
        }
    }

    private fun deleteDKeyForDummy(permission: SettingPresenter.TYPE_PERMISSION, dkey: ByteArray) {
        view.showLoading()
        when (permission) {
            SettingPresenter.TYPE_PERMISSION.MASTER -> bleModel.deleteDKeyForDummy(TYPE_BLE_DELETE_DKEY_FOR_DUMMY, true, dkey)
            SettingPresenter.TYPE_PERMISSION.USER -> bleModel.deleteDKeyForDummy(TYPE_BLE_DELETE_DKEY_FOR_DUMMY, false, dkey)
        }
    }

    /**
     * Unlike the other dummy key helpers, this one is not preceded by a key exchange, because it
     * sends only an ID.
     */
    private fun deleteIDForDummy(permission: SettingPresenter.TYPE_PERMISSION, id: Int) {
        view.showLoading()
        when (permission) {
            SettingPresenter.TYPE_PERMISSION.MASTER -> bleModel.deleteIDForDummy(TYPE_BLE_DELETE_ID_FOR_DUMMY, true, id)
            SettingPresenter.TYPE_PERMISSION.USER -> bleModel.deleteIDForDummy(TYPE_BLE_DELETE_ID_FOR_DUMMY, false, id)
        }
    }

    private fun deleteDKey(dkey: ByteArray, id: Int) {
        view.showLoading()
        bleModel.deleteDKey(TYPE_BLE_DELETE_DKEY_WITH_ID, dkey, id)
    }

    /**
     * Draws one fresh random byte and sends it. The matching reply carries the device's byte in
     * param3[0], which onComplete combines with this one.
     */
    private fun exchangeKey() {
        view.showLoading()
        mobileRandomKey = ByteArray(1)
        val random = SecureRandom()
        random.nextBytes(mobileRandomKey)
        bleModel.exchangeKey(TYPE_BLE_EXCHANGE_KEY, mobileRandomKey[0])
    }

    /**
     * Waits the given milliseconds on a worker thread and then asks for finger counts. The reply
     * handlers pass 3000 after an edit so the device can finish the change first.
     */
    private fun getFingerCountWithDelay(delay: Int) {
        view.showLoading()
        Thread(Runnable {
            try {
                Thread.sleep(delay.toLong())
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }

            bleModel.getFingerCount(TYPE_BLE_GET_FINGER_COUNT)
        }).start()
    }

    @JvmOverloads
    fun getCount(delay: Int = 0) {
        view.showLoading()
        Thread(Runnable {
            try {
                Thread.sleep(delay.toLong())
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }

            bleModel.getCount(TYPE_BLE_GET_COUNT)
        }).start()
    }

    /**
     * On success, the reply handler shows a dialog whose OK button disconnects and closes the
     * screen.
     */
    fun setTerminalInfo(terminalConfigPacket: TerminalConfigPacket) {
        view.showLoading()
        Thread(Runnable { bleModel.setTerminalConfig(TYPE_BLE_SET_DOOR_SETTINGS, terminalConfigPacket) }).start()
    }

    /**
     * Fire-and-forget. Its result, if any, lands in the empty default branch of onComplete.
     */
    fun disconnectDevice() {
        Thread(Runnable { bleModel.disconnectDevice(TYPE_BLE_DISCONNECT_DEVICE) }).start()
    }

    /**
     * The public direct-key actions only store the request type, plus the ID and role where they
     * take them, and then start the key exchange; the request itself is sent from the exchange
     * reply.
     */
    fun enrollDkey() {
        currentDkeyType = SettingPresenter.TYPE_KEY.ENROLL_DKEY
        exchangeKey()
    }

    fun enrollDkey(id: Int) {
        currentDkeyType = SettingPresenter.TYPE_KEY.ENROLL_DKEY_WITH_ID
        this.id = id
        exchangeKey()
    }

    fun enrollDkeyForDummy(id: Int, isMaster: Boolean) {
        currentDkeyType = SettingPresenter.TYPE_KEY.ENROLL_DKEY_WITH_ID_FOR_DUMMY
        if (isMaster) {
            currentPermission = SettingPresenter.TYPE_PERMISSION.MASTER
        } else {
            currentPermission = SettingPresenter.TYPE_PERMISSION.USER
        }
        this.id = id
        exchangeKey()
    }

    fun enrollCardAndDkeyForDummy(id: Int, isMaster: Boolean) {
        currentDkeyType = SettingPresenter.TYPE_KEY.ENROLL_CARD_AND_DKEY_WITH_ID_FOR_DUMMY
        if (isMaster) {
            currentPermission = SettingPresenter.TYPE_PERMISSION.MASTER
        } else {
            currentPermission = SettingPresenter.TYPE_PERMISSION.USER
        }
        this.id = id
        exchangeKey()
    }

    /**
     * Card-only dummy enrollment needs no derived key, so it goes straight to BLEModel without a
     * key exchange.
     */
    fun enrollCardForDummy(id: Int, isMaster: Boolean) {
        view.showLoading()
        Thread(Runnable { bleModel.enrollCardForDummy(TYPE_BLE_REGISTER_CARD_FOR_DUMMY, isMaster, id) }).start()
    }

    fun deleteCardForDummy(isMaster: Boolean) {
        view.showLoading()
        Thread(Runnable { bleModel.deleteCardForDummy(TYPE_BLE_DELETE_CARD_FOR_DUMMY, isMaster) }).start()
    }

    fun deleteDKeyForDummy(isMaster: Boolean) {
        currentDkeyType = SettingPresenter.TYPE_KEY.DELETE_DKEY_FOR_DUMMY
        if (isMaster) {
            currentPermission = SettingPresenter.TYPE_PERMISSION.MASTER
        } else {
            currentPermission = SettingPresenter.TYPE_PERMISSION.USER
        }
        this.id = id
        exchangeKey()
    }

    /**
     * Sends right away with the given role and ID, without a key exchange.
     */
    fun deleteIDForDummy(id: Int, isMaster: Boolean) {
        if (isMaster) {
            currentPermission = SettingPresenter.TYPE_PERMISSION.MASTER
        } else {
            currentPermission = SettingPresenter.TYPE_PERMISSION.USER
        }
        this.id = id
        deleteIDForDummy(currentPermission, id)
    }

    fun deleteDkey() {
        currentDkeyType = SettingPresenter.TYPE_KEY.DELETE_DKEY
        exchangeKey()
    }

    fun deleteDkey(id: Int) {
        currentDkeyType = SettingPresenter.TYPE_KEY.DELETE_DKEY_WITH_ID
        this.id = id
        exchangeKey()
    }

    /**
     * Called on the caller's thread rather than a new worker thread, and it needs no key exchange.
     */
    fun deleteAllDkey() {
        view.showLoading()
        bleModel.deleteAllDKey(TYPE_BLE_DELETE_ALL_DKEY)
    }

    fun getTime() {
        view.showLoading()
        Thread(Runnable { bleModel.getTime(TYPE_BLE_GET_TIME) }).start()
    }

    /**
     * Sends the phone's current time from Utils.getLogDate; the reply handler shows that time
     * again by reading the clock once more.
     */
    fun setTime() {
        view.showLoading()
        Thread(Runnable { bleModel.setTime(TYPE_BLE_SET_TIME, Utils.getLogDate()) }).start()
    }

    fun initDevice(initType: BLEProtocol.INIT_TYPE) {
        view.showLoading()
        Thread(Runnable { bleModel.initDevice(TYPE_BLE_INIT_DEVICE, initType) }).start()
    }

    /**
     * Same device call as initDevice, but its reply is handled by the dummy branch, which may
     * refresh counts instead of closing the screen.
     */
    fun initDeviceForDummy(initType: BLEProtocol.INIT_TYPE) {
        view.showLoading()
        Thread(Runnable { bleModel.initDevice(TYPE_BLE_INIT_DEVICE_FOR_DUMMY, initType) }).start()
    }

    fun changeOperationMode(mode: BLEProtocol.OPERATION_MODE) {
        view.showLoading()
        Thread(Runnable { bleModel.changeMode(TYPE_BLE_CHANGE_OPERATION_MODE, mode) }).start()
    }

    /**
     * Same delayed pattern as getFingerCountWithDelay, used after master card edits.
     */
    private fun getMasterCardCountWithDelay(delay: Int) {
        view.showLoading()
        Thread(Runnable {
            try {
                Thread.sleep(delay.toLong())
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }

            bleModel.getMasterCardCount(TYPE_BLE_GET_MASTER_CARD_COUNT)
        }).start()
    }

    /**
     * Methods without an ID pass -1. Their replies open an edit-mode dialog and then re-read the
     * counts; the with-ID variants get their own handling, both on success and on error.
     */
    fun enrollMasterCard() {
        view.showLoading()
        Thread(Runnable { bleModel.enrollMasterCard(TYPE_BLE_ENROLL_MASTER_CARD, -1) }).start()
    }

    fun enrollMasterFinger() {
        view.showLoading()
        Thread(Runnable { bleModel.enrollMasterFinger(TYPE_BLE_ENROLL_MASTER_FINGER, -1) }).start()
    }

    fun enrollMasterCard(id: Int) {
        view.showLoading()
        Thread(Runnable { bleModel.enrollMasterCard(TYPE_BLE_ENROLL_MASTER_CARD_WITH_ID, id) }).start()
    }

    fun enrollMasterFinger(id: Int) {
        view.showLoading()
        Thread(Runnable { bleModel.enrollMasterFinger(TYPE_BLE_ENROLL_MASTER_FINGER_WITH_ID, id) }).start()
    }

    fun enrollUserFinger(id: Int) {
        view.showLoading()
        Thread(Runnable { bleModel.enrollUserFinger(TYPE_BLE_ENROLL_USER_FINGER_WITH_ID, id) }).start()
    }

    fun deleteMasterCard() {
        view.showLoading()
        Thread(Runnable { bleModel.deleteMasterCard(TYPE_BLE_DELETE_MASTER_CARD, -1) }).start()
    }

    fun deleteMasterCard(id: Int) {
        view.showLoading()
        Thread(Runnable { bleModel.deleteMasterCard(TYPE_BLE_DELETE_MASTER_CARD_WITH_ID, id) }).start()
    }

    fun deleteMasterFinger() {
        view.showLoading()
        Thread(Runnable { bleModel.deleteMasterFinger(TYPE_BLE_DELETE_MASTER_FINGER, -1) }).start()
    }

    fun deleteMasterFinger(id: Int) {
        view.showLoading()
        Thread(Runnable { bleModel.deleteMasterFinger(TYPE_BLE_DELETE_MASTER_FINGER_WITH_ID, id) }).start()
    }

    fun deleteUserFinger() {
        view.showLoading()
        Thread(Runnable { bleModel.deleteUserFinger(TYPE_BLE_DELETE_USER_FINGER, -1) }).start()
    }

    fun deleteUserFinger(id: Int) {
        view.showLoading()
        Thread(Runnable { bleModel.deleteUserFinger(TYPE_BLE_DELETE_USER_FINGER_WITH_ID, id) }).start()
    }

    fun deleteAllMasterCard() {
        view.showLoading()
        Thread(Runnable { bleModel.deleteAllMasterCard(TYPE_BLE_DELETE_ALL_MASTER_CARD) }).start()
    }

    fun deleteAllMasterFinger() {
        view.showLoading()
        Thread(Runnable { bleModel.deleteAllMasterFinger(TYPE_BLE_DELETE_ALL_MASTER_FINGER) }).start()
    }

    fun setUserAuth(auth: Boolean) {
        view.showLoading()
        Thread(Runnable { bleModel.setUserAuth(TYPE_BLE_SET_USER_AUTH, auth) }).start()
    }

    /**
     * Shows no spinner here; the reply handler shows one itself for 1.5 seconds before it
     * confirms.
     */
    fun setUserPWAuth(auth: Boolean) {
        Thread(Runnable { bleModel.setUserPWAuth(TYPE_BLE_SET_USER_PW_AUTH, auth) }).start()
    }

    fun setLFDLevel(level: Int) {
        view.showLoading()
        Thread(Runnable { bleModel.setLFDLevel(TYPE_BLE_SET_LFD_LEVEL, level) }).start()
    }

    private fun getUserCardCountWithDelay(delay: Int) {
        view.showLoading()
        Thread(Runnable {
            try {
                Thread.sleep(delay.toLong())
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }

            bleModel.getUserCardCount(TYPE_BLE_GET_USER_CARD_COUNT)
        }).start()
    }

    fun enrollUserCard(id: Int) {
        view.showLoading()
        Thread(Runnable { bleModel.enrollUserCard(TYPE_BLE_ENROLL_USER_CARD_WITH_ID, id) }).start()
    }

    fun deleteUserCard() {
        view.showLoading()
        Thread(Runnable { bleModel.deleteUserCard(TYPE_BLE_DELETE_USER_CARD, -1) }).start()
    }

    fun deleteUserCard(id: Int) {
        view.showLoading()
        Thread(Runnable { bleModel.deleteUserCard(TYPE_BLE_DELETE_USER_CARD_WITH_ID, id) }).start()
    }

    fun deleteAllUserCard() {
        view.showLoading()
        Thread(Runnable { bleModel.deleteAllUserCard(TYPE_BLE_DELETE_ALL_USER_CARD) }).start()
    }

    fun deleteAllUserFinger() {
        view.showLoading()
        Thread(Runnable { bleModel.deleteAllUserFinger(TYPE_BLE_DELETE_ALL_USER_FINGER) }).start()
    }

    fun deleteAllFinger() {
        view.showLoading()
        Thread(Runnable { bleModel.deleteAllFinger(TYPE_BLE_DELETE_ALL_FINGER) }).start()
    }

    /**
     * The path is stored before the first chunk request so that each chunk reply can pass it to
     * the View.
     */
    fun receiveUser(filePath: String?) {
        view.showLoading()
        currentFilePath = filePath
        receiveUser()
    }

    /**
     * Starts an upload from element 0, so sendData must hold at least one chunk. The rest go out
     * one at a time as each reply arrives.
     */
    fun sendUser(sendData: Array<ByteArray>) {
        view.showLoading()
        // The counters are reset before the first send because the worker thread in sendUser
        // increases send_idx.
        send_idx = 0
        send_total = sendData.size
        send_Data = sendData
        sendUser(sendData[send_idx])
    }

    /**
     * Replies are parsed the same way for every type: obj must be a ByteArray, and its first
     * HeaderPacket16.PACKET_SIZE bytes form the header whose params each branch reads.
     */
    override fun onComplete(type: BaseValue.REQUEST_BLE_TYPE, obj: Any?) {
        // The spinner stays up during chunked send and receive, so it covers the whole transfer;
        // those branches hide it themselves when the transfer ends.
        when (type) {
            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_SEND_USER_FOR_DUMMUY, BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_RECEIVE_USER_FOR_DUMMUY -> {
            }
            else -> view.hideLoading()
        }
        val packet = HeaderPacket16(VirdiBLeDataUtil.getbytes(obj as ByteArray, 0, HeaderPacket16.PACKET_SIZE))
        when (type) {
            // param1 is passed as the user template count and param2 as the master template count.
            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_GET_FINGER_COUNT -> {
                view.onSuccessEditFinger(packet.param1, packet.param2)
                view.refreshView()
            }
            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_SET_USER_PW_AUTH -> {

                // The spinner hidden above is shown again; the worker thread below hides it after
                // 1.5 seconds and then shows the success message.
                view.showLoading()

                // 0x02 reports enabled and 0x03 reports disabled; any other value skips the state
                // callback but still refreshes the view and shows success.
                if (packet.param3[0] == 0x02.toByte()) {
                    view.onSuccessSetUserPWAuth(true)
                } else if (packet.param3[0] == 0x03.toByte()) {
                    view.onSuccessSetUserPWAuth(false)
                }

                view.refreshView()

                Thread(Runnable {
                    try {
                        Thread.sleep(1500)
                    } catch (e: InterruptedException) {
                    }

                    view.hideLoading()
                    view.showMessage(mContext.getString(R.string.msg_success))
                }).start()
            }
            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_SET_USER_AUTH -> {

                view.showLoading()

                if (packet.param3[0] == 0x02.toByte()) {
                    view.onSuccessSetUserAuth(true)
                } else if (packet.param3[0] == 0x03.toByte()) {
                    view.onSuccessSetUserAuth(false)
                }

                view.refreshView()

                Thread(Runnable {
                    try {
                        Thread.sleep(1500)
                    } catch (e: InterruptedException) {
                    }

                    view.hideLoading()
                    view.showMessage(mContext.getString(R.string.msg_success))
                }).start()
            }
            // The level shown is the one the device echoes back in param1, not the one that was
            // requested.
            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_SET_LFD_LEVEL -> {
                val level = packet.param1
                view.onSuccessSetLFDLevel(level)
                view.refreshView()
                view.showMessage(mContext.getString(R.string.msg_success))
            }
            // After these finger edits, the dialog's button waits 3 seconds and then re-reads
            // finger counts, which come back as TYPE_BLE_GET_FINGER_COUNT.
            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_DELETE_MASTER_FINGER, BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_DELETE_USER_FINGER, BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_ENROLL_MASTER_FINGER, BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_ENROLL_MASTER_FINGER_WITH_ID, BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_ENROLL_USER_FINGER_WITH_ID -> view.showMessage(mContext.getString(R.string.msg_finger_edit_mode), mContext.getString(R.string.compleate), DialogInterface.OnClickListener { di, i -> getFingerCountWithDelay(3000) })
            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_DELETE_MASTER_CARD, BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_ENROLL_MASTER_CARD, BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_ENROLL_MASTER_CARD_WITH_ID -> view.showMessage(mContext.getString(R.string.msg_edit_mode), mContext.getString(R.string.compleate), DialogInterface.OnClickListener { di, i -> getMasterCardCountWithDelay(3000) })
            // Finger deletes by ID skip the dialog and re-read counts after 3 seconds.
            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_DELETE_USER_FINGER_WITH_ID, BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_DELETE_MASTER_FINGER_WITH_ID -> getFingerCountWithDelay(3000)
            // Both branches show the device's returned card counts, as do the user-card branches
            // below.
            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_DELETE_MASTER_CARD_WITH_ID, BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_DELETE_ALL_MASTER_CARD -> {
                view.showMessage(mContext.getString(R.string.msg_successDelete))
                view.onSuccessEditMasterCard(packet.param1, packet.param2)
                view.refreshView()
            }
            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_GET_MASTER_CARD_COUNT -> {
                view.onSuccessEditMasterCard(packet.param1, packet.param2)
                view.refreshView()
            }
            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_DELETE_USER_CARD, BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_ENROLL_USER_CARD_WITH_ID -> view.showMessage(mContext.getString(R.string.msg_edit_mode), mContext.getString(R.string.compleate), DialogInterface.OnClickListener { di, i -> getUserCardCountWithDelay(3000) })
            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_DELETE_USER_CARD_WITH_ID, BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_DELETE_ALL_USER_CARD -> {
                view.showMessage(mContext.getString(R.string.msg_successDelete))
                view.onSuccessEditUserCard(packet.param1, packet.param2)
                view.refreshView()
            }
            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_GET_USER_CARD_COUNT -> {
                view.onSuccessEditUserCard(packet.param1, packet.param2)
                view.refreshView()
            }
            // No count query follows; the View gets fixed values, 0 and -1 here, and -1 and 0 in
            // the master-only case below.
            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_DELETE_ALL_FINGER, BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_DELETE_ALL_USER_FINGER -> {
                view.showMessage(mContext.getString(R.string.msg_successDelete))
                view.onSuccessEditFinger(0, -1)
                view.refreshView()
            }
            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_DELETE_ALL_MASTER_FINGER -> {
                view.showMessage(mContext.getString(R.string.msg_successDelete))
                view.onSuccessEditFinger(-1, 0)
                view.refreshView()
            }
            // The date shown comes from the phone clock at the moment the reply arrives, not from
            // the reply packet.
            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_SET_TIME -> {
                val logDate = Utils.getLogDate()
                val date = Utils.getTimeString(logDate)
                view.onSuccessSetTime(date)

                if (isSetTimeClicked) {
                    view.showMessage(mContext.getString(R.string.msg_success_time_sync))
                    isSetTimeClicked = false
                }
            }
            // The time is in the extra data after the header, extraDataLen bytes long. It is
            // stored in BaseApplication.time before the View is told.
            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_GET_TIME -> try {
                val timeData = VirdiBLeDataUtil.getbytes(obj, HeaderPacket16.PACKET_SIZE, packet.extraDataLen)
                val rtcConfigPacket = RTCConfigPacket(timeData)
                val time = Utils.getTimeString(rtcConfigPacket)
                BaseApplication.time = time
                view.showMessage(mContext.getString(R.string.msg_success_time_get))
                view.onSuccessGetTime()
            } catch (e: Exception) {
                // Reported with the code "102"; onError has no case for this type, so the code
                // goes to View.onFailBLE.
                onError(type, "102", null)
            }

            // The same exchange reply serves all seven key actions; currentDkeyType, id and
            // currentPermission must still hold the values set before exchangeKey.
            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_EXCHANGE_KEY -> {
                // Derive the session key from both random bytes and the stored direct key
                val serverRandomKey = packet.param3[0]
                val enc = Encryption()
                // Uses mobileRandomKey[0] from the matching exchangeKey, so a second exchange
                // started before this reply arrives would replace that byte.
                val token = enc.makeSHA1(mobileRandomKey[0], serverRandomKey)
                val dkey = enc.makeAES256(token, DataBaseModel.getInstance(mContext).getDirectKey())
                // The else branch covers DELETE_DKEY_ALL, which deleteAllDkey never sets, because
                // it skips the exchange.
                when (currentDkeyType) {
                    SettingPresenter.TYPE_KEY.ENROLL_DKEY -> enrollDKey(dkey)
                    SettingPresenter.TYPE_KEY.ENROLL_DKEY_WITH_ID -> enrollDKey(dkey, id)
                    SettingPresenter.TYPE_KEY.DELETE_DKEY -> deleteDKey(dkey)
                    SettingPresenter.TYPE_KEY.DELETE_DKEY_WITH_ID -> deleteDKey(dkey, id)
                    SettingPresenter.TYPE_KEY.ENROLL_DKEY_WITH_ID_FOR_DUMMY -> enrollDKeyForDummy(currentPermission, dkey, id)
                    SettingPresenter.TYPE_KEY.DELETE_DKEY_FOR_DUMMY -> deleteDKeyForDummy(currentPermission, dkey)
                    SettingPresenter.TYPE_KEY.ENROLL_CARD_AND_DKEY_WITH_ID_FOR_DUMMY -> enrollCardAndDKeyForDummy(currentPermission, dkey, id)
                    else -> {
                    }
                }
            }

            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_DELETE_DKEY, BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_DELETE_DKEY_WITH_ID -> {
                view.onSuccessDeleteDKey(packet.param1, packet.param2)
                view.showMessage(mContext.getString(R.string.msg_successDelete))
                view.refreshView()
            }
            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_DELETE_ALL_DKEY -> {
                view.onSuccessDeleteAllDKey(packet.param1, packet.param2)
                view.showMessage(mContext.getString(R.string.msg_successDelete))
                view.refreshView()
            }
            // The dialog's button disconnects and closes the screen, because the configuration was
            // applied.
            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_SET_DOOR_SETTINGS -> view.showMessage(mContext.getString(R.string.msg_success), DialogInterface.OnClickListener { di, i ->
                disconnectDevice()
                view.finish()
            })
            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_REGISTER_DKEY, BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_REGISTER_DKEY_WITH_ID -> {
                view.onSuccessEnrollDKey(packet.param1, packet.param2)
                view.showMessage(mContext.getString(R.string.msg_successRegisterDevice))
                view.refreshView()
            }
            // ID-based dummy edits confirm and re-read counts at once; the card-based ones below
            // first show edit mode and wait 3 seconds.
            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_REGISTER_DKEY_FOR_DUMMY, BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_DELETE_ID_FOR_DUMMY, BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_DELETE_DKEY_FOR_DUMMY -> view.showMessage(mContext.getString(R.string.msg_success), DialogInterface.OnClickListener { di, i -> getCount() })
            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_REGISTER_CARD_FOR_DUMMY, BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_REGISTER_CARD_AND_DKEY_FOR_DUMMY, BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_DELETE_CARD_FOR_DUMMY -> view.showMessage(mContext.getString(R.string.msg_edit_mode), mContext.getString(R.string.compleate), DialogInterface.OnClickListener { di, i -> getCount(3000) })
            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_GET_COUNT -> {
                view.onSuccessManagerForDummy(packet.param1, packet.param2)
                view.refreshView()
            }
            // Only param1 == 0x01 is handled. With param3Int 0x01 the chunk is passed on and the
            // next one is requested; with 0x02 the download ends.
            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_RECEIVE_USER_FOR_DUMMUY -> if (packet.param1 == 0x01) {
                if (packet.param3Int == 0x01) {
                    val userData = VirdiBLeDataUtil.getbytes(obj, HeaderPacket16.PACKET_SIZE, packet.extraDataLen)
                    view.onReceiveUser(currentFilePath, userData)
                    receiveUser()
                } else if (packet.param3Int == 0x02) {
                    // A null payload tells the View that no more chunks are coming; the path is
                    // then cleared.
                    view.onReceiveUser(currentFilePath, null)
                    currentFilePath = null

                    view.hideLoading()
                    view.showMessage(mContext.getString(R.string.msg_success))
                }
            }
            // Only param1 == 0x02 is handled. For example, with send_total 3, this sends chunks 1
            // and 2 on the first two replies and ends on the third.
            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_SEND_USER_FOR_DUMMUY -> if (packet.param1 == 0x02) {
                if (send_idx == send_total) {

                    view.hideLoading()
                    view.showMessage(mContext.getString(R.string.msg_success), DialogInterface.OnClickListener { di, i -> getCount(2000) })
                } else if (send_idx < send_total) {
                    sendUser(send_Data[send_idx])
                }
            }
            // param3[0] values 0x01, 0x02 and 0x04 disconnect and close the screen on OK; 0x03
            // only confirms, and any other value shows nothing.
            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_INIT_DEVICE -> {
                val operationMode = packet.param3[0]
                when (operationMode) {
                    0x01.toByte(), 0x02.toByte(), 0x04.toByte() -> view.showMessage(mContext.getString(R.string.msg_success), DialogInterface.OnClickListener { di, i ->
                        disconnectDevice()
                        view.finish()
                    })
                    0x03.toByte() -> view.showMessage(mContext.getString(R.string.msg_success))
                }
            }
            // Here 0x04 closes the screen, 0x03 only confirms, and 0x01 or 0x02 re-read counts 2
            // seconds after OK.
            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_INIT_DEVICE_FOR_DUMMY -> {
                val initData = packet.param3[0]
                when (initData) {
                    0x04.toByte() -> view.showMessage(mContext.getString(R.string.msg_success), DialogInterface.OnClickListener { di, i ->
                        disconnectDevice()
                        view.finish()
                    })
                    0x03.toByte() -> view.showMessage(mContext.getString(R.string.msg_success))
                    0x01.toByte(), 0x02.toByte() -> view.showMessage(mContext.getString(R.string.msg_success), DialogInterface.OnClickListener { di, i -> getCount(2000) })
                }
            }
            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_CHANGE_OPERATION_MODE -> {
                view.showMessage(mContext.getString(R.string.msg_success_change_mode), DialogInterface.OnClickListener { di, i ->
                    disconnectDevice()
                    view.finish()
                })
            }
            else -> {
            }
        }
    }

    /**
     * Every error first hides the spinner. Each type is then mapped to a fixed message, a message
     * decoded from the packet, or the raw code through onFailBLE.
     */
    override fun onError(type: BaseValue.REQUEST_BLE_TYPE, errorCode: String, obj: Any?) {
        // Copied into a var so that a decoded message can replace the code; when no case matches,
        // the raw code string is shown as is.
        var errorCode = errorCode
        view.hideLoading()
        when (type) {
            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_REGISTER_DKEY, BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_REGISTER_DKEY_WITH_ID -> view.showMessage(mContext.getString(R.string.errorcode4030))
            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_ENROLL_MASTER_CARD_WITH_ID, BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_ENROLL_USER_CARD_WITH_ID, BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_ENROLL_MASTER_FINGER_WITH_ID, BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_ENROLL_USER_FINGER_WITH_ID -> view.showMessage(mContext.getString(R.string.error_duplicate_id))
            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_DELETE_MASTER_CARD_WITH_ID, BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_DELETE_USER_CARD_WITH_ID, BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_DELETE_DKEY_WITH_ID, BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_DELETE_MASTER_FINGER_WITH_ID, BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_DELETE_USER_FINGER_WITH_ID -> view.showMessage(mContext.getString(R.string.error_notRegist_id))
            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_DELETE_DKEY -> view.showMessage(mContext.getString(R.string.error_cardDelete))
            // These types need obj to be a ByteArray error packet; param3Int values 1 to 6 pick a
            // specific message.
            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_REGISTER_DKEY_FOR_DUMMY, BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_DELETE_ID_FOR_DUMMY, BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_DELETE_DKEY_FOR_DUMMY, BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_REGISTER_CARD_FOR_DUMMY, BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_REGISTER_CARD_AND_DKEY_FOR_DUMMY, BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_DELETE_CARD_FOR_DUMMY -> {
                val errorPacket = HeaderPacket16(VirdiBLeDataUtil.getbytes(obj as ByteArray, 0, HeaderPacket16.PACKET_SIZE))
                when (errorPacket.param3Int) {
                    0x01 -> errorCode = mContext.getString(R.string.error_notRegist_id)
                    0x02 -> errorCode = mContext.getString(R.string.error_notRegist_card)
                    0x03 -> errorCode = mContext.getString(R.string.errorcode13)
                    0x04 -> errorCode = mContext.getString(R.string.error_duplicate_id)
                    0x05 -> errorCode = mContext.getString(R.string.error_duplicate_card)
                    0x06 -> errorCode = mContext.getString(R.string.error_duplicate_key)
                }
                view.showMessage(errorCode)
            }
            // Errors in chunked transfers end the loop here, because no next chunk is requested;
            // param3Int 0x01 maps to errorcode2050.
            BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_RECEIVE_USER_FOR_DUMMUY, BaseValue.REQUEST_BLE_TYPE.TYPE_BLE_SEND_USER_FOR_DUMMUY -> {
                val errorPacket = HeaderPacket16(VirdiBLeDataUtil.getbytes(obj as ByteArray, 0, HeaderPacket16.PACKET_SIZE))

                if (errorPacket.param3Int == 0x01) {
                    errorCode = mContext.getString(R.string.errorcode2050)
                }

                view.showMessage(errorCode)
            }
            else -> view.onFailBLE(errorCode)
        }
    }

    /**
     * The request type is not used; every disconnect hides the spinner and tells the View the same
     * way.
     */
    override fun onDeviceDisconnected(type: BaseValue.REQUEST_BLE_TYPE) {
        view.hideLoading()
        view.onDisconnected()
    }
}
