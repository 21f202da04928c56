/*
 * Holds the backend API root; its trailing slash lets relative endpoint paths be appended.
 */
package ir.syvoza.b2b.tracker.utils

object ConfigUtils {
    const val BASE_URL: String = "https://tracker-backend.example/admin/api/"
}
