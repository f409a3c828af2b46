/*
 * Hosts a full-screen WebView that loads a bundled HTML page and links it to app preferences and
 * in-app purchases. onCreate connects the billing client, and on success the client fetches the
 * "pass_1" and "pass_2" product details into skuDetails1 and skuDetails2. The page calls buy
 * through the "AndroidInterface" bridge, which records passType and launches the billing flow on
 * the main thread. Results come back to onPurchasesUpdated, which hands each purchase to
 * handlePurchase. That method uses passType to set the matching purchased flag, shows a toast and
 * acknowledges the purchase, while touch handling re-applies the hidden system bars whenever a
 * required flag is cleared.
 */
package ru.renlanor.catwinfree

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
import android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
import android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
import android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
import android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
import android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener

/**
 * The activity listens for both purchase updates and acknowledgement responses, so both kinds of
 * billingClient callback land on this object.
 */
class FullscreenActivity : AppCompatActivity(), PurchasesUpdatedListener, AcknowledgePurchaseResponseListener {

    private lateinit var billingClient: BillingClient
    /**
     * Set by querySkuDetails when the store returns "pass_1", and stays null until that async
     * query succeeds; buy passes it to the billing flow as is.
     */
    private var skuDetails1: SkuDetails? = null
    private var skuDetails2: SkuDetails? = null
    /**
     * Becomes 1 after a successful billing setup and 0 after the service disconnects.
     */
    private var bClientConnected: Int? = 0
    /**
     * Becomes 1 once handlePurchase sees a completed purchase while passType is 1, after which buy
     * shows the page's text instead of starting a flow. It lives only in this instance, so a
     * recreated activity starts again at 0.
     */
    private var pass1Purchased: Int? = 0
    private var pass2Purchased: Int? = 0
    /**
     * Records which pass (1 or 2) the latest buy call launched. handlePurchase reads it to pick
     * the flag, because purchases are matched by this field rather than by product id.
     */
    private var passType: Int? = 0;

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // FLAG_FULLSCREEN hides the status bar at window level before the layout is inflated.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN )

        setContentView(R.layout.activity_fullscreen)

        billingClient = BillingClient.newBuilder(this)
            .setListener(this)
            .enablePendingPurchases()
            .build()

        // The connection is asynchronous, so the page can load before setup ends. Until then, buy
        // does nothing because billingClient.isReady is false.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode ==  BillingClient.BillingResponseCode.OK) {
                    // Product details are requested only after setup reports OK, since the query
                    // needs a connected client.
                    querySkuDetails()
                    // The BillingClient is ready. You can query purchases here.
                    bClientConnected  = 1;
                }
            }
            override fun onBillingServiceDisconnected() {
                bClientConnected = 0;
            }
        })

        val myWebView: WebView = findViewById(R.id.webView)

        // From KitKat (API 19) on, the WebView uses a hardware layer; below that it uses a
        // software layer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            myWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            myWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Below KitKat there is no immersive sticky mode, so only navigation and fullscreen are
        // hidden and both action bars are hidden. From KitKat on, the layout flags let content
        // draw under the bars, and IMMERSIVE_STICKY keeps the bars hidden after a swipe.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            window.decorView.systemUiVisibility = SYSTEM_UI_FLAG_HIDE_NAVIGATION or SYSTEM_UI_FLAG_FULLSCREEN
            val actionBar = getActionBar()
            if (actionBar != null) {
                actionBar.hide()
            }
            val ab = getSupportActionBar();
            if (ab != null) {
                ab.hide()
            }
        } else {
            window.decorView.systemUiVisibility = SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or SYSTEM_UI_FLAG_LAYOUT_STABLE or SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or SYSTEM_UI_FLAG_HIDE_NAVIGATION or SYSTEM_UI_FLAG_FULLSCREEN or SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            val ab = getSupportActionBar()
            if (ab != null) {
                ab.hide()
            }
        }

        val settings: WebSettings = myWebView.settings
        // JavaScript and DOM storage are enabled for the bundled page, which reaches the bridge
        // object below as AndroidInterface.
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.setSupportZoom(false)
        settings.setSupportMultipleWindows(false)

        myWebView.addJavascriptInterface(MyJavaScriptInterface(this), "AndroidInterface");
        // A plain WebViewClient keeps link navigation inside this WebView instead of passing it to
        // a browser.
        myWebView.webViewClient =  WebViewClient()
        myWebView.loadUrl("file:///android_asset/catwin/start/start.html")
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // The test checks only the lowest bit of the action. It holds for ACTION_UP (1) and also
        // for other odd codes such as ACTION_CANCEL (3); ev!! throws if a null event arrives.
        if (ev!!.action and MotionEvent.ACTION_UP == MotionEvent.ACTION_UP) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            {
                // The UI is re-hidden only when a required flag is missing, so a touch while the
                // bars are already hidden leaves visibility untouched.
                if (window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION == 0 || window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN == 0)
                    hideSystemUI()
            }
            else
            {
                // Five of the six flags set in hideSystemUI are checked; LAYOUT_STABLE is not.
                if (window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION == 0 || window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY == 0 ||
                    window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION == 0 ||
                    window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN == 0 || window.decorView.systemUiVisibility and 	View.SYSTEM_UI_FLAG_FULLSCREEN == 0)
                    hideSystemUI()
            }
        }
        // The event is always passed on, so the WebView still receives every touch.
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Sets the same flags and hides the same action bars as onCreate for the running API level.
     * dispatchTouchEvent calls it once the system bars have come back.
     */
    private fun hideSystemUI() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        {
            window.decorView.systemUiVisibility = SYSTEM_UI_FLAG_HIDE_NAVIGATION or SYSTEM_UI_FLAG_FULLSCREEN
            val actionBar = getActionBar()
            if (actionBar != null) {
                actionBar.hide()
            }
            val ab = getSupportActionBar();
            if (ab != null) {
                ab.hide()
            }
        }
        else
        {
            window.decorView.systemUiVisibility = SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or SYSTEM_UI_FLAG_LAYOUT_STABLE or SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or SYSTEM_UI_FLAG_HIDE_NAVIGATION or SYSTEM_UI_FLAG_FULLSCREEN or SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            val ab = getSupportActionBar();
            if (ab != null) {
                ab.hide()
            }
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
    {
        // Each returned purchase is handled in list order. An OK result with a null list, or any
        // non-OK result such as a user cancel, changes no state.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null)
        {
            for (purchase: Purchase in purchases)
            {
                handlePurchase(purchase)
            }
        }
        else if (billingResult.responseCode == BillingClient.BillingResponseCode.OK)
        {
        }
        else
        {
        }
    }

    override fun onAcknowledgePurchaseResponse(billingResult: BillingResult?)
    {
        if (billingResult != null)
        {
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK)
            {
            }
        }
    }

    /**
     * Back finishes the activity directly, so the WebView's page history is never walked back.
     */
    override fun onBackPressed() {
        this.finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        this.finish()
    }

    /*** Все что ниже для интернет покупок **/
    fun querySkuDetails() {
        // Both in-app products are requested in one async call. The callback stores each product
        // by its id, so a product missing from the response leaves its field null and any other id
        // is ignored.
        val skuList = ArrayList<String>()
        skuList.add("pass_1")
        skuList.add("pass_2")
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
        billingClient.querySkuDetailsAsync(params.build(),
            object : SkuDetailsResponseListener {
                override fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?) {
                    // Process the result.
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK)
                    {
                        if (skuDetailsList != null)
                        {
                            for (skuDetails: SkuDetails in skuDetailsList)
                            {
                                val sku = skuDetails.sku
                                if ("pass_1" == sku) {
                                    skuDetails1 = skuDetails
                                }
                                else if ("pass_2" == sku) {
                                    skuDetails2 = skuDetails
                                }
                            }
                        }
                    }
                }
            }
        )
    }

    /**
     * Only the PURCHASED state is acted on, so a PENDING purchase sets nothing. The flag and toast
     * follow passType, not the purchase's product. With passType still 0 (no buy yet in this
     * instance), only the acknowledgement runs.
     */
    fun handlePurchase(purchase: Purchase)
    {
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED)
        {
            // Acknowledge the purchase if it hasn't already been acknowledged.
            if (passType == 1) {
                pass1Purchased = 1;
               // The toast text is fixed per pass and is shown at the top of the screen.
               var tst = Toast.makeText(this, "ак128", Toast.LENGTH_LONG)
               tst.setGravity(Gravity.TOP , 0, 0)
               tst.show()
            }
            if (passType == 2) {
                pass2Purchased = 1;
                var tst = Toast.makeText(this, "0813457421", Toast.LENGTH_LONG)
                tst.setGravity(Gravity.TOP , 0, 0)
                tst.show()
            }
            // Purchases already acknowledged are skipped, so redelivered purchases are not
            // acknowledged twice. The response goes to onAcknowledgePurchaseResponse.
            if (!purchase.isAcknowledged) {
                val acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build()
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, this)
            }
        }
    }

    /**
     * As an inner class, the bridge reaches the activity's billingClient, product details and
     * flags. Its annotated methods are invoked from JavaScript on a WebView background thread, not
     * the main thread.
     */
    inner class MyJavaScriptInterface {
        var con: Context;

        public constructor(con: Context)
        {
            this.con = con
        }

        /**
         * All four getters and setters read the same preferences file, so values saved by setLang
         * and setPath persist across launches.
         */
        val PREFS_FILENAME: String = "ru.renlanor.catwin.prefs";
        val USER_LANG: String = "user_lang";
        val LAST_PATH: String = "last_path";

        @JavascriptInterface
        fun getLang(): String?
        {
            val prefs: SharedPreferences = con.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)
            // Falls back to the default given here when no language has been saved.
            return prefs.getString(USER_LANG, "")
        }

        @JavascriptInterface
        fun getPath(): String?
        {
            val prefs: SharedPreferences = con.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)
            return prefs.getString(LAST_PATH, "")
        }

        @JavascriptInterface
        fun setLang(l: String)
        {
            val prefs: SharedPreferences = con.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)
            val editor = prefs.edit()
            editor.putString(USER_LANG, l)
            // apply writes to disk asynchronously and returns to JavaScript at once. A getLang
            // right after still sees the new value through the in-memory preferences.
            editor.apply()
        }

        @JavascriptInterface
        fun setPath(p: String)
        {
            val prefs: SharedPreferences = con.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)
            val editor = prefs.edit()
            editor.putString(LAST_PATH, p)
            editor.apply()
        }

        @JavascriptInterface
        fun buy(b: Int, k: String)
        {
            if (b == 1 && pass1Purchased == 1) {
                var tst = Toast.makeText(con, k, Toast.LENGTH_LONG)
                tst.setGravity(Gravity.TOP , 0, 0)
                tst.show()
                return
            }
            if (b == 2 && pass2Purchased == 1) {
                var tst = Toast.makeText(con, k, Toast.LENGTH_LONG)
                tst.setGravity(Gravity.TOP , 0, 0)
                tst.show()
                return
            }
            // If the client is not ready, the call does nothing. The flow is posted to the main
            // looper because this method runs on JavaScript's background thread, and
            // launchBillingFlow opens UI over the activity.
            if(billingClient.isReady) {
                Handler(Looper.getMainLooper()).post(object : Runnable {
                    override fun run() {
                        if (b == 1) {
                            var billingFlowParams: BillingFlowParams =
                                BillingFlowParams
                                    .newBuilder()
                                    .setSkuDetails(skuDetails1)
                                    .build()
                            // passType is set before launching, so handlePurchase knows which flag
                            // to set when the result arrives.
                            passType = 1
                            var billingResult: BillingResult =
                                billingClient.launchBillingFlow(this@FullscreenActivity, billingFlowParams);
                            // ITEM_ALREADY_OWNED covers a pass bought before this activity
                            // instance existed, for example after a restart, when its flag is
                            // still 0. Like the checks at the top of buy, it shows k.
                            if (billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                                var tst = Toast.makeText(con, k, Toast.LENGTH_LONG)
                                tst.setGravity(Gravity.TOP , 0, 0)
                                tst.show()
                            }
                        } else if (b == 2) {
                            var billingFlowParams: BillingFlowParams =
                                BillingFlowParams
                                    .newBuilder()
                                    .setSkuDetails(skuDetails2)
                                    .build()
                            passType = 2
                            var billingResult: BillingResult =
                                billingClient.launchBillingFlow(this@FullscreenActivity, billingFlowParams);
                            if (billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                                var tst = Toast.makeText(con, k, Toast.LENGTH_LONG)
                                tst.setGravity(Gravity.TOP , 0, 0)
                                tst.show()
                            }
                        }
                    }
                })
            }
        }
    }

}
