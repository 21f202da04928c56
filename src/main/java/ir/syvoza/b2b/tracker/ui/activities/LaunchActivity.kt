/*
 * Makes sure fine location permission is granted, then sends the user to the login screen or the
 * main screen depending on whether credentials are stored. checkPermissions shows a spinner and
 * either requests the permission or moves on at once. onRequestPermissionsResult then either moves
 * on or shows an explanation and a retry button, and that button calls checkPermissions again.
 * Reaching the main screen also starts PulseService as a foreground service, and both routes clear
 * the task so this screen cannot be reached with back.
 */
package ir.syvoza.b2b.tracker.ui.activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import ir.syvoza.b2b.tracker.R
import ir.syvoza.b2b.tracker.services.PulseService
import ir.syvoza.b2b.tracker.utils.AppData

class LaunchActivity : AppCompatActivity() {

    /**
     * onRequestPermissionsResult compares against this code so it only reacts to the location
     * request made here.
     */
    private val permissionRequestCode = 103

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launch)

        findViewById<AppCompatButton>(R.id.button_check_permissions).setOnClickListener {
            checkPermissions()
        }

        // Also runs on creation, so a user who has already granted the permission goes straight
        // through without tapping anything.
        checkPermissions()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == permissionRequestCode) {
            // An empty array counts as a denial, which the platform delivers when the request is
            // cancelled; with one permission requested, all() comes down to that single result.
            val granted = grantResults.isNotEmpty() && grantResults.all { result -> result == PackageManager.PERMISSION_GRANTED }
            if (granted) {
                navigate()
            } else {
                // On denial the spinner gives way to the explanation and the retry button, and
                // checkPermissions hides these again on the next attempt.
                findViewById<ProgressBar>(R.id.progress_circular).visibility = View.GONE
                findViewById<AppCompatTextView>(R.id.text_permissions).visibility = View.VISIBLE
                findViewById<AppCompatButton>(R.id.button_check_permissions).visibility = View.VISIBLE
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun checkPermissions() {
        // Resets the loading state on every attempt, undoing the views shown by an earlier denial.
        findViewById<ProgressBar>(R.id.progress_circular).visibility = View.VISIBLE
        findViewById<AppCompatTextView>(R.id.text_permissions).visibility = View.GONE
        findViewById<AppCompatButton>(R.id.button_check_permissions).visibility = View.GONE

        val fineLocation = ActivityCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        if (!fineLocation) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION
                ),
                permissionRequestCode
            )
        } else {
            navigate()
        }
    }

    private fun startService() {
        ContextCompat.startForegroundService(this, Intent(this, PulseService::class.java))
    }

    private fun navigate() {
        val data = AppData(this)
        // Both values must be non-null and non-empty; for example, a stored username with an empty
        // password still leads to login.
        if (data.username.isNullOrEmpty() || data.password.isNullOrEmpty()) {
            navigateLogin()
        } else {
            navigateMain()
        }
    }

    private fun navigateLogin() {
        val intent = Intent(this, LoginActivity::class.java)
        // CLEAR_TASK together with NEW_TASK drops this screen from the back stack, so back from
        // the next screen exits instead of returning here.
        intent.flags =
            (Intent.FLAG_ACTIVITY_CLEAR_TASK
                    or Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    private fun navigateMain() {
        val intent = Intent(this, MainActivity::class.java)
        intent.flags =
            (Intent.FLAG_ACTIVITY_CLEAR_TASK
                    or Intent.FLAG_ACTIVITY_NEW_TASK)
        // ContextCompat uses startForegroundService on API 26 and above, where the service must
        // call startForeground soon after it starts.
        startService()
        startActivity(intent)
    }

}
