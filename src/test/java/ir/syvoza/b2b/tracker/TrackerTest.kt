/*
 * Robolectric tests drive the launch, sign-in, portal and pulse flows against a MockWebServer that
 * stands in for the backend. Each test queues server responses in the order the app will use them.
 * It then checks views, started activities and services, and the raw form bodies that reach the
 * server.
 */
package ir.syvoza.b2b.tracker

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Notification
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView

import ir.syvoza.b2b.tracker.services.PulseService
import ir.syvoza.b2b.tracker.ui.activities.*
import ir.syvoza.b2b.tracker.utils.AppData
import ir.syvoza.b2b.tracker.utils.MapUtils

import java.util.concurrent.TimeUnit

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy

import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildService
import org.robolectric.Robolectric.setupActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TrackerTest {

    private val app = getApplication()
    private val data = AppData(app)
    /**
     * The property is set while the test instance is being built, before any activity or service
     * asks UserApi for a client, so every call goes to this server.
     */
    private val server = MockWebServer().also {
        System.setProperty("tracker.baseUrl", it.url("/admin/api/").toString())
    }

    @After
    fun stopBackend() = server.shutdown()

    private fun assertOpens(activity: Class<*>) {
        // Reading nextStartedActivity takes it off the queue, so repeated calls check successive
        // launches in order.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(activity.name, intent.component?.className)
        // Both flags are required, so the launch must also clear the existing task.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags)
    }

    private fun assertStartsPulse() =
        assertEquals(PulseService::class.java.name, shadowOf(app).nextStartedService.component?.className)

    @Test
    fun launchDeniedShowsWhyAndTheButtonAsksAgain() {
        val activity = setupActivity(LaunchActivity::class.java)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(ACCESS_FINE_LOCATION, request.requestedPermissions.single())
        // This feeds a denial back for the exact request the activity made.
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED)
        )
        val views = listOf(R.id.progress_circular, R.id.text_permissions, R.id.button_check_permissions)
        assertEquals(listOf(View.GONE, View.VISIBLE, View.VISIBLE), views.map { activity.findViewById<View>(it).visibility })
        // Once permission is granted, the retry button moves on to sign-in.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        activity.findViewById<View>(R.id.button_check_permissions).performClick()
        assertOpens(LoginActivity::class.java)
    }

    @Test
    fun launchGrantedOpensSignInOrPulseAndPortalByStoredCredentials() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        data.username = "ali"
        setupActivity(LaunchActivity::class.java)
        assertOpens(LoginActivity::class.java)

        // With a password stored and the username null, launch still starts the pulse and opens
        // the portal. After clear it falls back to sign-in.
        data.password = "secret"
        data.username = null
        setupActivity(LaunchActivity::class.java)
        assertStartsPulse()
        assertOpens(MainActivity::class.java)

        data.clear()
        setupActivity(LaunchActivity::class.java)
        assertOpens(LoginActivity::class.java)
    }

    /**
     * Fills in the form, submits it, and waits for the asynchronous reply. Each pass sleeps 20 ms
     * of real time for the network thread, then advances the main looper by 100 ms so the posted
     * callback can run. The loop stops once the button is enabled again (failure) or a username
     * has been stored (success). There are at most 100 passes, which is about 2 s.
     */
    private fun signIn(): LoginActivity {
        val activity = setupActivity(LoginActivity::class.java)
        activity.findViewById<EditText>(R.id.input_username).setText("ali")
        activity.findViewById<EditText>(R.id.input_password).setText("secret")
        val button = activity.findViewById<View>(R.id.button_login)
        button.performClick()
        // The form stays disabled while the request is in flight.
        assertFalse(activity.findViewById<View>(R.id.layout_username).isEnabled)
        for (wait in 1..100) {
            if (button.isEnabled || data.username != null) break
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
        }
        return activity
    }

    @Test
    fun signInStoresCredentialsStartsPulseAndOpensPortal() {
        server.enqueue(MockResponse().setBody("""{"data":{"token":"t1"}}"""))
        signIn()
        assertEquals("ali" to "secret", data.username to data.password)
        assertStartsPulse()
        assertOpens(MainActivity::class.java)
        val request = server.takeRequest()
        assertEquals("/admin/api/login", request.path)
        assertEquals("username=ali&password=secret", request.body.readUtf8())
    }

    @Test
    fun signInFailuresShowTheirMessageAndEnableTheFormAgain() {
        server.enqueue(MockResponse().setResponseCode(404))
        server.enqueue(MockResponse().setResponseCode(500))
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START))
        // The queued responses are used in order. The 404 expects the literal message, the 500
        // expects server_error, and the dropped connection expects unknown_error.
        for (message in listOf(
            "نام کاربری یا رمز عبور اشتباه است",
            app.getString(R.string.server_error),
            app.getString(R.string.unknown_error)
        )) {
            val activity = signIn()
            val snackbar = activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
            assertEquals(message, snackbar.text.toString())
            assertTrue(activity.findViewById<View>(R.id.layout_username).isEnabled)
        }
        // None of the failures may store credentials.
        assertNull(data.username)
    }

    @Test
    fun portalLoadsAdminAndBackFollowsPageHistory() {
        // The portal must load the admin page with JavaScript, DOM storage and no cache.
        val admin = "https://www.b2b-portal.example/admin"
        val activity = setupActivity(MainActivity::class.java)
        val webView = activity.findViewById<WebView>(R.id.web_view)
        val history = shadowOf(webView)
        assertEquals(admin, history.lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertEquals(WebSettings.LOAD_NO_CACHE, webView.settings.cacheMode)

        // From orders, back returns to admin and the activity stays open. Once the history ends at
        // the account login page, back finishes the activity instead.
        history.pushEntryToHistory(admin)
        history.pushEntryToHistory("$admin/orders")
        activity.onBackPressed()
        assertEquals(admin, webView.url)
        assertFalse(activity.isFinishing)

        history.pushEntryToHistory("$admin/account/login")
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    /**
     * Queues one empty 200 reply for the pulse. It also stores credentials before create so that
     * the first fix can read them.
     */
    private fun startPulse(): PulseService {
        server.enqueue(MockResponse())
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        data.username = "ali"
        data.password = "secret"
        return buildService(PulseService::class.java).create().get()
    }

    /** Feeds a location to the service and returns the pulse that reached the backend, if any. */
    private fun feed(lat: Double, long: Double): String? {
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location("gps").apply {
            latitude = lat
            longitude = long
            // The fix is stamped with the current elapsed-realtime clock.
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        // Ten simulated seconds on the main looper let the listener run and the request be sent.
        // takeRequest then waits up to one real second and returns null if nothing arrived.
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS)
        return server.takeRequest(1, TimeUnit.SECONDS)?.body?.readUtf8()
    }

    @Test
    fun pulseRunsInForegroundAndSendsEachLocation() {
        val notification = shadowOf(startPulse()).lastForegroundNotification
        assertNotEquals(0, notification.flags and Notification.FLAG_ONGOING_EVENT)
        // The form fields appear in the order the pulse parameters are declared.
        assertEquals("username=ali&password=secret&latitude=35.7&longitude=51.4", feed(35.7, 51.4))
    }

    @Test
    fun pulseSendsNoSentinelLocation() {
        startPulse()
        // A sentinel latitude/longitude pair and a bad longitude alone must each be dropped, so no
        // request reaches the server.
        assertNull(feed(MapUtils.UNKNOWN_LAT, MapUtils.UNKNOWN_LONG))
        assertNull(feed(35.7, MapUtils.BAD_LONG))
    }
}
