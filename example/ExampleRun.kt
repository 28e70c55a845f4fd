package com.gallerio.example

import android.content.pm.Signature
import android.provider.Settings
import com.gallerio.stubs.AccountServerStandIn
import com.gallerio.stubs.BrowserStandIn
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Runs the example host app on Robolectric against the stand-in account server and browser
 * (`mvn -B test -Pexample`).
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        // Device identity is prepared before the activity is built, so the storage set up by
        // MoneytreeLink.init sees it.
        val app = RuntimeEnvironment.getApplication()
        // The device's app signature and ANDROID_ID, which the encrypted token storage keys on
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature("0a0b0c"))
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        // Uses the same client id and scheme prefix that ExampleHostActivity configures.
        AccountServerStandIn.serve(AccountServerStandIn("example-client-id", "gallerioapp://"))

        // setup() runs onCreate, so the SDK is initialised and the listener added before signIn.
        val host = Robolectric.buildActivity(ExampleHostActivity::class.java).setup().get()
        val browser = BrowserStandIn(host)
        host.signIn()
        browser.run(host)
        browser.opened.forEach { println("Browser opened: $it") }
        // takeIf yields null until done turns true, so waitFor reports true only after a final
        // result arrives.
        assertTrue(BrowserStandIn.waitFor { host.done.takeIf { it } } == true)
    }
}
