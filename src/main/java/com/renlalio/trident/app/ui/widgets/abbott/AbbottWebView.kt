package com.renlalio.trident.app.ui.widgets.abbott

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.util.AttributeSet
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.fragment.app.Fragment

/**
 * WebView that reports page, error and download events to a [WebViewListener] and lets pages pick
 * a file through the hosting fragment.
 */
class AbbottWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : WebView(context, attrs) {

    interface WebViewListener {
        fun onPageStarted(url: String?, favicon: Bitmap?)
        fun onPageFinished(webView: WebView, url: String?)
        fun onPageError(request: WebResourceRequest, error: WebResourceError)
        fun onSSLError(view: WebView?, handler: SslErrorHandler?, error: SslError?)
        /** Returns true when the listener took over the request and the page must not load it. */
        fun onExternalPageRequest(webResourceRequest: WebResourceRequest): Boolean
        fun onDownloadRequested(
            url: String?,
            user_agent: String?,
            content_disposition: String?,
            content_length: Long,
            mimetype: String?,
            fileName: String?
        )
    }

    private var fileChooserCallback: ValueCallback<Array<Uri>>? = null

    fun setListener(fragment: Fragment, listener: WebViewListener) {
        webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                listener.onPageStarted(url, favicon)
            }

            override fun onPageFinished(view: WebView, url: String?) {
                listener.onPageFinished(view, url)
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                listener.onPageError(request, error)
            }

            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                listener.onSSLError(view, handler, error)
            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                listener.onExternalPageRequest(request)
        }
        webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                fileChooserCallback?.onReceiveValue(null)
                fileChooserCallback = filePathCallback
                fragment.startActivityForResult(fileChooserParams.createIntent(), FILE_CHOOSER_REQUEST_CODE)
                return true
            }
        }
        setDownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
            listener.onDownloadRequested(
                url,
                userAgent,
                contentDisposition,
                contentLength,
                mimetype,
                URLUtil.guessFileName(url, contentDisposition, mimetype)
            )
        }
    }

    fun setGeolocationEnabled(enabled: Boolean) {
        settings.setGeolocationEnabled(enabled)
    }

    fun setMixedContentAllowed(allowed: Boolean) {
        settings.mixedContentMode =
            if (allowed) WebSettings.MIXED_CONTENT_ALWAYS_ALLOW else WebSettings.MIXED_CONTENT_NEVER_ALLOW
    }

    fun setCookiesEnabled(enabled: Boolean) {
        CookieManager.getInstance().setAcceptCookie(enabled)
    }

    fun setThirdPartyCookiesEnabled(enabled: Boolean) {
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, enabled)
    }

    /** Goes back one page when there is one; returns false when there is nothing to go back to. */
    fun handleBackPressed(): Boolean {
        if (canGoBack()) {
            goBack()
            return true
        }
        return false
    }

    /** Hands the file picked for a page's file input back to the page. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != FILE_CHOOSER_REQUEST_CODE) return
        val result = if (resultCode == Activity.RESULT_OK) WebChromeClient.FileChooserParams.parseResult(resultCode, data) else null
        fileChooserCallback?.onReceiveValue(result)
        fileChooserCallback = null
    }

    fun onDestroy() {
        fileChooserCallback?.onReceiveValue(null)
        fileChooserCallback = null
        stopLoading()
        destroy()
    }

    companion object {
        private const val FILE_CHOOSER_REQUEST_CODE = 4711
    }
}
