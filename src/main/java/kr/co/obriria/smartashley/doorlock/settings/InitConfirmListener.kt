/*
 * Runs the reset the user confirmed. newMode, the text of the entry picked in InitMenuListener, is
 * matched against that listener's originArr to choose an INIT_TYPE. The presenter call used
 * depends on whether the global device type is the dummy type.
 */
package kr.co.obriria.smartashley.doorlock.settings

import android.content.DialogInterface

import kr.co.obriria.smartashley.common.BaseApplication
import kr.co.obriria.smartashley.reference.ble.BLEProtocol

class InitConfirmListener(private val listener: InitMenuListener, private val newMode: String) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {

        // Dummy devices go to initDeviceForDummy and all others to initDevice, with the same
        // mapping from entries to INIT_TYPE.
        if(BaseApplication.CURRENT_TYPE == BaseApplication.DEVICE_TYPE.TYPE_DUMMY) {
            // Matching is by value against originArr slots 0 to 3, giving USER, MASTER, LOG and
            // ALL; a newMode equal to none of them does nothing.
            when (newMode) {
                listener.originArr[0] -> listener.activity.presenter.initDeviceForDummy(BLEProtocol.INIT_TYPE.USER)
                listener.originArr[1] -> listener.activity.presenter.initDeviceForDummy(BLEProtocol.INIT_TYPE.MASTER)
                listener.originArr[2] -> listener.activity.presenter.initDeviceForDummy(BLEProtocol.INIT_TYPE.LOG)
                listener.originArr[3] -> listener.activity.presenter.initDeviceForDummy(BLEProtocol.INIT_TYPE.ALL)
            }
        } else {
            when (newMode) {
                listener.originArr[0] -> listener.activity.presenter.initDevice(BLEProtocol.INIT_TYPE.USER)
                listener.originArr[1] -> listener.activity.presenter.initDevice(BLEProtocol.INIT_TYPE.MASTER)
                listener.originArr[2] -> listener.activity.presenter.initDevice(BLEProtocol.INIT_TYPE.LOG)
                listener.originArr[3] -> listener.activity.presenter.initDevice(BLEProtocol.INIT_TYPE.ALL)
            }
        }

    }
}
