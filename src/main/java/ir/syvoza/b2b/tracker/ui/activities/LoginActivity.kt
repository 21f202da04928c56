/*
 * Sends the entered username and password to UserApi's login call and, on a successful HTTP
 * response, saves both in AppData and opens the main screen with PulseService running. While the
 * asynchronous call runs, the form is locked and a spinner is shown. Every failure path unlocks
 * the form again and shows a Snackbar. Because the fields stay disabled until the callback
 * arrives, reading them again in onResponse gives the same values that were sent. The saved
 * credentials are what LaunchActivity later checks to skip this screen.
 */
package ir.syvoza.b2b.tracker.ui.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat

import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import ir.syvoza.b2b.tracker.R
import ir.syvoza.b2b.tracker.data.BaseProperty
import ir.syvoza.b2b.tracker.data.UserTokenProperty
import ir.syvoza.b2b.tracker.network.UserApi
import ir.syvoza.b2b.tracker.services.PulseService
import ir.syvoza.b2b.tracker.utils.AppData

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so it applies to the views inflated by
        // setContentView.
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        findViewById<AppCompatButton>(R.id.button_login).setOnClickListener {
            login()
        }
    }

    private fun login() {
        // Locking the inputs and the button stops a second login call while one is in flight;
        // INVISIBLE keeps the button's space so the layout does not shift under the spinner.
        findViewById<TextInputLayout>(R.id.layout_username).isEnabled = false
        findViewById<TextInputLayout>(R.id.layout_password).isEnabled = false
        findViewById<AppCompatButton>(R.id.button_login).apply {
            isEnabled = false
            visibility = View.INVISIBLE
        }
        findViewById<ProgressBar>(R.id.progress_circular).visibility = View.VISIBLE
        // enqueue runs the request off the main thread, and Retrofit on Android delivers the
        // callbacks on the main thread, so the callbacks can touch views directly.
        UserApi.getUserService().login(
            "${findViewById<TextInputEditText>(R.id.input_username).text}",
            "${findViewById<TextInputEditText>(R.id.input_password).text}"
        ).enqueue(object : Callback<BaseProperty<UserTokenProperty>> {
            override fun onResponse(
                call: Call<BaseProperty<UserTokenProperty>>,
                response: Response<BaseProperty<UserTokenProperty>>
            ) {
                // Success is decided by the HTTP status alone (2xx); the response body is not read
                // here.
                if (response.isSuccessful) {
                    // These stored values make the next launch go straight to MainActivity through
                    // LaunchActivity.navigate.
                    AppData(this@LoginActivity).username =
                        "${findViewById<TextInputEditText>(R.id.input_username).text}"
                    AppData(this@LoginActivity).password =
                        "${findViewById<TextInputEditText>(R.id.input_password).text}"
                    navigateMain()
                } else {
                    // A 404 status is shown as a fixed wrong-credentials message; any other
                    // non-2xx status shows the generic server_error string.
                    Snackbar.make(
                        findViewById(R.id.button_login),
                        if (response.code() == 404) {
                            "نام کاربری یا رمز عبور اشتباه است"
                        } else getString(R.string.server_error),
                        Snackbar.LENGTH_LONG
                    ).show()
                    // Undoes the lock applied at the start of login so the user can edit the
                    // fields and retry.
                    findViewById<TextInputLayout>(R.id.layout_username).isEnabled = true
                    findViewById<TextInputLayout>(R.id.layout_password).isEnabled = true
                    findViewById<AppCompatButton>(R.id.button_login).apply {
                        isEnabled = true
                        visibility = View.VISIBLE
                    }
                    findViewById<ProgressBar>(R.id.progress_circular).visibility = View.GONE
                }
            }

            // Retrofit calls this for transport problems such as no connection, and for errors
            // while building the request or converting the response, so no status code is
            // available.
            override fun onFailure(call: Call<BaseProperty<UserTokenProperty>>, t: Throwable) {
                Snackbar.make(
                    findViewById(R.id.button_login),
                    getString(R.string.unknown_error),
                    Snackbar.LENGTH_LONG
                ).show()
                findViewById<TextInputLayout>(R.id.layout_username).isEnabled = true
                findViewById<TextInputLayout>(R.id.layout_password).isEnabled = true
                findViewById<AppCompatButton>(R.id.button_login).apply {
                    isEnabled = true
                    visibility = View.VISIBLE
                }
                findViewById<ProgressBar>(R.id.progress_circular).visibility = View.GONE
            }
        })
    }

    private fun startService() {
        ContextCompat.startForegroundService(this, Intent(this, PulseService::class.java))
    }

    /**
     * Same route as in LaunchActivity: the task is cleared, so back from the main screen does not
     * return to login.
     */
    private fun navigateMain() {
        val intent = Intent(this, MainActivity::class.java)
        intent.flags =
            (Intent.FLAG_ACTIVITY_CLEAR_TASK
                    or Intent.FLAG_ACTIVITY_NEW_TASK)
        startService()
        startActivity(intent)
    }

}
