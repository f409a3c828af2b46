package ru.renlanor.catwinfree

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import com.android.billingclient.api.BillingClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FullscreenActivityTest {

    private fun start() = Robolectric.buildActivity(FullscreenActivity::class.java).setup().get()

    private fun bridge(activity: FullscreenActivity) = shadowOf(activity.findViewById<WebView>(R.id.webView))
        .getJavascriptInterface("AndroidInterface") as FullscreenActivity.MyJavaScriptInterface

    private fun buy(activity: FullscreenActivity, b: Int, k: String): String? {
        bridge(activity).buy(b, k)
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowToast.getTextOfLatestToast()
    }

    @After
    fun clearStore() {
        BillingClient.paying = false
        BillingClient.owned.clear()
    }

    @Test
    fun startShowsTheStartPageFullscreen() {
        val activity = start()
        val webView = activity.findViewById<WebView>(R.id.webView)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        assertFalse(activity.supportActionBar!!.isShowing)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertNotNull(shadowOf(webView).getJavascriptInterface("AndroidInterface"))
        assertEquals("file:///android_asset/catwin/start/start.html", shadowOf(webView).lastLoadedUrl)
        assertTrue(activity.assets.open("catwin/start/start.html").reader().readText().contains("AndroidInterface.buy(1"))
    }

    @Test
    fun touchHidesTheSystemBarsAgain() {
        val activity = start()
        val decor = activity.window.decorView
        val hidden = decor.systemUiVisibility
        decor.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        assertEquals(hidden, decor.systemUiVisibility)
        assertTrue(hidden and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION != 0)
    }

    @Test
    fun languageIsKept() {
        assertEquals("", bridge(start()).getLang())
        bridge(start()).setLang("en")
        assertEquals("en", bridge(start()).getLang())
    }

    @Test
    fun lastPathIsKept() {
        assertEquals("", bridge(start()).getPath())
        bridge(start()).setPath("file:///android_asset/catwin/level/1.html")
        assertEquals("file:///android_asset/catwin/level/1.html", bridge(start()).getPath())
    }

    @Test
    fun backFinishes() {
        val activity = start()
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun unpaidPassesShowNothing() {
        val activity = start()
        assertEquals(null, buy(activity, 1, "owned 1"))
        assertEquals(null, buy(activity, 2, "owned 2"))
        assertEquals(null, buy(start(), 1, "owned 1"))
        assertEquals(0, ShadowToast.shownToastCount())
    }

    @Test
    fun paidPassesShowTheirCodes() {
        BillingClient.paying = true
        val activity = start()
        assertEquals("ак128", buy(activity, 1, "owned 1"))
        assertEquals("owned 1", buy(activity, 1, "owned 1"))
        assertEquals("0813457421", buy(activity, 2, "owned 2"))
    }

    @Test
    fun passOwnedFromBeforeShowsK() {
        BillingClient.paying = true
        buy(start(), 1, "owned 1")
        BillingClient.paying = false
        assertEquals("owned 1", buy(start(), 1, "owned 1"))
    }
}
