/*
 * Shows the portal's admin web page in a full-screen WebView with JavaScript and DOM storage
 * enabled and caching turned off. The back button walks the page history, except on the admin
 * root, login and logout pages, where it leaves the activity.
 */
package ir.syvoza.b2b.tracker.ui.activities

import android.os.Build
import android.os.Bundle
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

import ir.syvoza.b2b.tracker.BuildConfig
import ir.syvoza.b2b.tracker.R

class MainActivity : AppCompatActivity() {

    lateinit var paylaWebView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Remote WebView debugging is turned on only in debug builds, and the API check matches
        // when the method became available.
        if (BuildConfig.DEBUG && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true)
        }

        paylaWebView = findViewById(R.id.web_view)
        // LOAD_NO_CACHE makes every page load come from the network instead of any stored copy.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            paylaWebView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        }
        paylaWebView.settings.javaScriptEnabled = true
        paylaWebView.settings.domStorageEnabled = true
        // A plain WebViewClient keeps link navigation inside this view instead of handing URLs to
        // an external browser.
        paylaWebView.webViewClient = WebViewClient()
        paylaWebView.loadUrl("https://www.b2b-portal.example/admin")
    }

    override fun onBackPressed() {
        if (paylaWebView.canGoBack()) {
            // On these three pages, back exits the activity instead of stepping back; for example,
            // after signing in, the history would otherwise lead back to the login form.
            if (paylaWebView.url == "https://www.b2b-portal.example/admin" ||
                paylaWebView.url == "https://www.b2b-portal.example/admin/account/login" ||
                paylaWebView.url == "https://www.b2b-portal.example/admin/account/logout"
            ) {
                super.onBackPressed()
            } else {
                paylaWebView.goBack()
            }
        } else {
            super.onBackPressed()
        }
    }

}
