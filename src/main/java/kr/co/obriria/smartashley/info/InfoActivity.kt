/*
 * Serves as the information menu, with buttons for back, the user manual, the privacy page and the
 * open-source notices. The user-manual button opens a two-item dialog whose chosen index becomes a
 * GUIDE extra passed to GuideActivity; the other two buttons start their screens directly.
 */
package kr.co.obriria.smartashley.info

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button

import kr.co.obriria.smartashley.R
import kr.co.obriria.smartashley.common.BaseActivity

class InfoActivity : BaseActivity(), View.OnClickListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_info)
        initView()
        initData()
    }

    internal fun initView() {
        findViewById<Button>(R.id.btnBack).setOnClickListener(this)
        findViewById<Button>(R.id.btnUserManual).setOnClickListener(this)
        findViewById<Button>(R.id.btnPrivacy).setOnClickListener(this)
        findViewById<Button>(R.id.btnOpenSource).setOnClickListener(this)


    }

    internal fun initData() {

    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.btnBack -> finish()
            R.id.btnUserManual -> {
                val builder: AlertDialog.Builder = AlertDialog.Builder(this)


                builder.setTitle(getString(R.string.user_manual))
                    .setItems(
                        arrayOf("SmartAshley", "SmartAshley + F"),
                        object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface?, which: Int) {

                                Log.e("TAG", "which " + which)
                                val intent = Intent(this@InfoActivity, GuideActivity::class.java)
                                // Indexes 0 and 1 map to the exact strings GuideActivity matches;
                                // any other index would send no extra, and GuideActivity would
                                // then finish at once.
                                when (which) {
                                    0 -> intent.putExtra("GUIDE","SmartAshley")
                                    1 -> intent.putExtra("GUIDE","SmartAshley + F")
                                }
                                startActivity(intent)

                            }
                        })
                    .setNegativeButton(getString(R.string.cancel), null)
                builder.show()
            }

            R.id.btnPrivacy ->startActivity(Intent(this, PrivacyActivity::class.java))

            R.id.btnOpenSource ->startActivity(Intent(this, OpenSourceActivity::class.java))

        }
    }


}
