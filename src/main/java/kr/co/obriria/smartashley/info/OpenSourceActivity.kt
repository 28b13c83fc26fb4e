/*
 * Shows the open-source notices from the layout, with a back button that closes the screen.
 */
package kr.co.obriria.smartashley.info

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.Button

import kr.co.obriria.smartashley.R

class OpenSourceActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_open_source)
        initView()
    }

    internal fun initView() {
        // The back button only finishes this activity, returning to whichever screen started it.
        findViewById<Button>(R.id.btnBack).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                finish()
            }
        })
    }
}
