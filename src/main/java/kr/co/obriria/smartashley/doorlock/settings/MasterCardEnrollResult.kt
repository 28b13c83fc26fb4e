/*
 * Checks the user id typed for enrolling a master card and, on confirm, hands it to the presenter;
 * a cancelled popup does nothing.
 */
package kr.co.obriria.smartashley.doorlock.settings

import kr.co.obriria.smartashley.R
import kr.co.obriria.smartashley.common.BaseActivity

class MasterCardEnrollResult(listener: MasterCardMenuClickListener) : BaseActivity.OnResult {
    private var listener = listener
    override fun onResult(result: Boolean, value: String) {
        when(result){
            true ->{
                when{
                    // Unlike the delete check, an empty entry here shows the input prompt text
                    // instead of calling the presenter; only exactly four characters, such as
                    // "0042", parse to id 42.
                    value.isEmpty() -> listener.activity.showMessage(listener.activity.getString(R.string.msg_input_userid))
                    value.length < 4 -> listener.activity.showMessage(listener.activity.getString(R.string.id_lenght_error))
                    value.length > 4 -> listener.activity.showMessage(listener.activity.getString(R.string.msg_size_overflow_userid))
                    else -> listener.activity.presenter.enrollMasterCard(Integer.parseInt(value))
                }

            }
            false ->{

            }
        }
    }
}
