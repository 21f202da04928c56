/*
 * Declares two form-encoded POST endpoints and builds the Retrofit client that calls them. login
 * sends the username and password, and Gson parses the reply into BaseProperty<UserTokenProperty>.
 * pulse sends the same credentials with a coordinate pair, and its reply is not mapped to any
 * model. Each call to getUserService builds a new Retrofit instance, so the base URL is read again
 * every time.
 */
package ir.syvoza.b2b.tracker.network

import android.os.Handler
import android.os.Looper

import ir.syvoza.b2b.tracker.data.BaseProperty
import ir.syvoza.b2b.tracker.data.UserTokenProperty
import ir.syvoza.b2b.tracker.utils.ConfigUtils

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface UserService {

    @FormUrlEncoded
    @POST("login")
    fun login(
        @Field("username") username: String,
        @Field("password") password: String
    ): Call<BaseProperty<UserTokenProperty>>

    /**
     * Callers pass stored credentials that may be unset, so these two fields are nullable.
     */
    @FormUrlEncoded
    @POST("pulse")
    fun pulse(
        @Field("username") username: String?,
        @Field("password") password: String?,
        @Field("latitude") latitude: Double,
        @Field("longitude") longitude: Double
    ): Call<Unit>
}

object UserApi {

    /** The system property tracker.baseUrl points at another backend; callbacks run on the main thread. */
    fun getUserService(): UserService = Retrofit.Builder()
        .baseUrl(System.getProperty("tracker.baseUrl", ConfigUtils.BASE_URL))
        .addConverterFactory(GsonConverterFactory.create())
        .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
        .build()
        .create(UserService::class.java)
}
