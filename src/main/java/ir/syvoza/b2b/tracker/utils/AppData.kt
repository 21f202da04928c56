/*
 * Stores the username and password in the private preferences file "paylaB2BTracker", reading them
 * fresh on each get and writing with commit; clear() empties the file.
 */
package ir.syvoza.b2b.tracker.utils

import android.content.Context
import android.content.SharedPreferences

class AppData(private val context: Context) {
    var username: String?
        get() = context.getSharedPreferences("paylaB2BTracker", Context.MODE_PRIVATE)
            .getString("username", null)
        set(value) {
            // Assigning null leaves the stored value unchanged; only clear() removes it.
            if (value == null) return
            val editor: SharedPreferences.Editor =
                context.getSharedPreferences("paylaB2BTracker", Context.MODE_PRIVATE).edit()
            editor.putString("username", value)
            // commit writes synchronously, so the next get returns the new value.
            editor.commit()
        }

    var password: String?
        get() = context.getSharedPreferences("paylaB2BTracker", Context.MODE_PRIVATE)
            .getString("password", null)
        set(value) {
            if (value == null) return
            val editor: SharedPreferences.Editor =
                context.getSharedPreferences("paylaB2BTracker", Context.MODE_PRIVATE).edit()
            editor.putString("password", value)
            editor.commit()
        }

    /**
     * Removes every key in the file, not just these two.
     */
    fun clear() {
        val editor: SharedPreferences.Editor =
            context.getSharedPreferences("paylaB2BTracker", Context.MODE_PRIVATE).edit()
        editor.clear()
        editor.commit()
    }
}
