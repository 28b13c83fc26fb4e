/*
 * Checks the user id typed for deleting a master fingerprint and, on confirm, passes it to the
 * presenter; a cancelled popup does nothing.
 */
package kr.co.obriria.smartashley.doorlock.settings

import kr.co.obriria.smartashley.R
import kr.co.obriria.smartashley.common.BaseActivity

class MasterFingerDeleteResult(listener: MasterFingerMenuClickListener) : BaseActivity.OnResult {
    private var listener = listener
    override fun onResult(result: Boolean, value: String) {
        when(result){
            true ->{
                when{
                    // Empty input deletes with no id; only exactly four characters, such as
                    // "0042", reach the parse and become id 42.
                    value.isEmpty() -> listener.activity.presenter.deleteMasterFinger()
                    value.length < 4 -> listener.activity.showMessage(listener.activity.getString(R.string.id_lenght_error))
                    value.length > 4 -> listener.activity.showMessage(listener.activity.getString(R.string.msg_size_overflow_userid))
                    else -> listener.activity.presenter.deleteMasterFinger(Integer.parseInt(value))
                }

            }
            false ->{

            }
        }
    }
}
