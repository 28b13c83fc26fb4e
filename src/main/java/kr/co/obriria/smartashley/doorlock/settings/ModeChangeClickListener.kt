/*
 * Confirms a mode change by matching the chosen label against the first three entries of the menu
 * listener's originArr, then sending the matching operation mode through the presenter.
 */
package kr.co.obriria.smartashley.doorlock.settings

import android.content.DialogInterface

import kr.co.obriria.smartashley.reference.ble.BLEProtocol

class ModeChangeClickListener(listener : ModeMenuClickListener , selectedMode: String) : DialogInterface.OnClickListener{
    private var listener = listener
    private var newMode = selectedMode
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // A label equal to none of originArr[0], originArr[1] or originArr[2] sends nothing.
        when(newMode){
            listener.originArr[0] ->{
                listener.activity.presenter.changeOperationMode(BLEProtocol.OPERATION_MODE.USERMODE)
            }
            listener.originArr[1] ->{
                listener.activity.presenter.changeOperationMode(BLEProtocol.OPERATION_MODE.MASTERMODE)
            }
            listener.originArr[2] ->{
                listener.activity.presenter.changeOperationMode(BLEProtocol.OPERATION_MODE.MANAGEMENTMODE)
            }
        }
    }

}
