/*
 * Shows a modal loading spinner: a titleless dialog built from the loading_dialog layout, over a
 * transparent background with a light dim. Its indicator image spins on an endlessly restarting
 * animation. The animation is built once in init and kept in mAnimation, and show starts it again
 * each time the dialog appears.
 */
package kr.co.obriria.smartashley.common

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView

import kr.co.obriria.smartashley.R

class LoadingDialog(mContext: Context) : Dialog(mContext) {
  private val mAnimation: Animation

  override fun show() {
    super.show()
    val loadingImage = findViewById<ImageView>(R.id.ivLoadingIndicator)
    // startAnimation resets the stored animation, so the spinner runs again after an earlier
    // dismiss.
    loadingImage.startAnimation(mAnimation)
  }

  companion object {
    private const val DIM_AMOUNT = 0.3f
  }

  init {
    // Android requires this call before setContentView, or it throws.
    requestWindowFeature(Window.FEATURE_NO_TITLE)
    setContentView(R.layout.loading_dialog)
    val animation = AnimationUtils.loadAnimation(mContext, R.anim.loading_anim)
    animation.repeatCount = Animation.INFINITE
    animation.repeatMode = Animation.RESTART
    val loadingImage = findViewById<ImageView>(R.id.ivLoadingIndicator)
    loadingImage.startAnimation(animation)
    mAnimation = animation
    val dialogWindow = this.window
    if (null != dialogWindow) {
      val windowLayoutParams = dialogWindow.attributes
      // A value of 0.3 darkens the content behind the dialog by 30 percent.
      windowLayoutParams.dimAmount = DIM_AMOUNT
      dialogWindow.attributes = windowLayoutParams
      dialogWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }
    // The user can dismiss the spinner with back, so a dismiss does not prove the work has
    // finished.
    this.setCancelable(true)
  }
}
