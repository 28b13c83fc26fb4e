/*
 * Loads the privacy page into a WebView with JavaScript on, showing the inherited loading
 * indicator when a page starts and hiding it once the last page of a redirect chain finishes. The
 * two flags carry state between the WebViewClient callbacks, so a page that finishes partway
 * through a redirect does not hide the indicator early.
 */
package kr.co.obriria.smartashley.info

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button

import kr.co.obriria.smartashley.R
import kr.co.obriria.smartashley.common.BaseActivity

class PrivacyActivity : BaseActivity() {

    // used to hide the loading indicator only after the last redirect has finished
    internal var loadingFinished = false
    /**
     * Set when a new URL is loaded before the previous page finished; onPageFinished consumes it
     * once.
     */
    internal var redirect = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy)
        initView()
        initData()
    }

    internal fun initView(){
        findViewById<Button>(R.id.btnBack).setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View?) {
                finish()
            }
        })
    }

    internal fun initData(){
        findViewById<WebView>(R.id.wbPrivacy).setWebViewClient(object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                return super.shouldOverrideUrlLoading(view, request)
            }

            // Example: page A starts, and a redirect to B arrives before A finishes, so redirect
            // becomes true; A's finish then only clears redirect, and B's finish sets
            // loadingFinished and hides the indicator.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (!loadingFinished) {
                    redirect = true
                }
                loadingFinished = false
                view?.loadUrl(url!!)
                // Returning true after loading the URL here keeps the WebView from also handling
                // it.
                return true
            }

            override fun onPageStarted(
                view: WebView?,
                url: String?,
                favicon: Bitmap?
            ) {
                loadingFinished = false
                showLoading()
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                if (!redirect) {
                    loadingFinished = true
                }

                if (loadingFinished && !redirect) {
                    hideLoading()
                } else {
                    redirect = false
                }
            }
        })




        var webViewSettings = findViewById<WebView>(R.id.wbPrivacy).getSettings()
        webViewSettings.javaScriptEnabled = true
        findViewById<WebView>(R.id.wbPrivacy).loadUrl("http://privacy.example/wp-content/plugins/wp-members/member_tos_app.php")


    }
}
