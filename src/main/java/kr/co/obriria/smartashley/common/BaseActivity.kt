/*
 * Gives each activity that extends it a shared loading dialog and a set of popup and toast
 * helpers. onCreate builds the dialog, so showLoading and hideLoading work only after
 * super.onCreate has run. In test mode, onCreate also tints the status bar. Each popup helper
 * posts its Utils call through runOnUiThread, so callers may use them from background threads.
 */
package kr.co.obriria.smartashley.common

import android.content.DialogInterface
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.Window
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity

import kr.co.obriria.smartashley.model.DataBaseModel
import kr.co.obriria.smartashley.reference.Utils

/**
 * Activity 공통 클레스
 *  - Loading 화면
 *  - 팝업 관련
 *  - 테스트 모드 상태바 색상
 */
open class BaseActivity : AppCompatActivity() {
    /**
     * Created in onCreate; because it is lateinit, reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var dialog : LoadingDialog

    override fun onCreate(savedInstanceState: Bundle?){
        super.onCreate(savedInstanceState)
        // Test mode is read from DataBaseModel each time an activity is created.
        if(DataBaseModel.getInstance(this).isTestMode()) {
            // statusBarColor exists only from API 21, so older devices keep the default bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val window: Window = this.window
                // Without this flag the window does not draw the status bar color set next.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.statusBarColor = Color.rgb(26, 188, 156)
            }
        }

        dialog = LoadingDialog(this)
        // Neither outside touches nor the back key close the dialog, so it stays until code
        // dismisses it, for example through hideLoading.
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
    }

    /**
     * Loading 화면 상태를 보여준다.
     */
    open fun showLoading(){
        // isShowing is read on the calling thread before show is posted, so a call while the
        // dialog already shows does nothing.
        if(!dialog.isShowing){
            runOnUiThread {
                dialog.show()
            }
        }
    }

    /**
     * Loading 화면 상태를 숨긴다.
     */
    open fun hideLoading(){
        // Like showLoading, dismiss is posted only if the dialog is showing at call time.
        if(dialog.isShowing){
            runOnUiThread {
                dialog.dismiss()
            }
        }
    }

    /**
     * Shared result codes for subclasses: 0 for success and 1 for failure.
     */
    companion object {
        /** 성공 결과 값 */
        const val SUCCESS = 0

        /** 실패 결과 값 */
        const val FAIL = 1
    }

    /**
     * The raw error string is turned into display text by Utils.getErrorMsg before the popup
     * opens.
     */
    fun showErrorMessage(error : String){
        runOnUiThread {
            Utils.showPopup(this, Utils.getErrorMsg(this, error))
        }
    }

    fun showErrorMessage(error : String, listener :DialogInterface.OnClickListener?){
        runOnUiThread {
            Utils.showPopup(this, Utils.getErrorMsg(this, error), listener)
        }
    }

    fun showMessage(message: String){
        runOnUiThread {
            Utils.showPopup(this, message)
        }
    }

    fun showMessage(message: String, listener :DialogInterface.OnClickListener?){
        runOnUiThread {
            Utils.showPopup(this, message, listener)
        }
    }

    fun showMessage(message: String, btn : String, listener :DialogInterface.OnClickListener?){
        runOnUiThread {
            Utils.showPopup(this, message, btn, listener)
        }
    }

    /**
     * The button labels and listeners go to Utils.showPopup in positive, negative order, and
     * either listener may be null.
     */
    fun showMessage(message: String, positiveBtn : String, positiveListener :DialogInterface.OnClickListener?,
                            negativeBtn : String, negativeListener :DialogInterface.OnClickListener? ){
        runOnUiThread {
            Utils.showPopup(this, message, positiveBtn, positiveListener, negativeBtn, negativeListener)
        }
    }

    /**
     * Adds a neutral button, passed between the positive and negative pairs.
     */
    fun showMessage(message: String, positiveBtn : String, positiveListener :DialogInterface.OnClickListener?,
                            neutralBtn : String, neutralListener :DialogInterface.OnClickListener?,
                            negativeBtn : String, negativeListener :DialogInterface.OnClickListener? ){
        runOnUiThread {
            Utils.showPopup(this, message, positiveBtn, positiveListener, neutralBtn, neutralListener, negativeBtn, negativeListener)
        }
    }

    /**
     * The user's answer is delivered through mOnResult rather than returned by this method.
     */
    fun showInputPopup(type : Int, hint : String, msg : String, positiveButtonText : String, negativeButtonText : String, mOnResult : OnResult){
        runOnUiThread {
            Utils.showInputPopup(this, type, hint, msg, positiveButtonText, negativeButtonText, mOnResult)
        }
    }

    /**
     * Same as the overload above, but also passes inputMessage on to Utils.showInputPopup.
     */
    fun showInputPopup(type : Int, hint : String, msg : String, inputMessage : String, positiveButtonText : String, negativeButtonText : String, mOnResult : OnResult){
        runOnUiThread {
            Utils.showInputPopup(this, type, hint, msg, inputMessage, positiveButtonText, negativeButtonText, mOnResult)
        }
    }

    fun showSingleChoicePopup(title: String, array: Array<String>, listener : DialogInterface.OnClickListener?){
        runOnUiThread {
            Utils.showSingleChoicePopup(this, title, array, listener)
        }
    }

    fun showToastPopup(message: String){
        runOnUiThread {
            Utils.showToastPopup(this, message)
        }
    }

    /**
     * Callback for the input popups, receiving a flag and a text value from Utils.showInputPopup.
     */
    interface OnResult{
        fun onResult(result: Boolean, value : String)
    }
}
