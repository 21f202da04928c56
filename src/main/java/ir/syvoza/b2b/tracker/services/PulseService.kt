/*
 * A foreground service that listens for GPS fixes and reports each usable one to the backend's
 * pulse endpoint. onCreate first registers the notification channel, then promotes the service to
 * the foreground with an ongoing notification, then subscribes itself as the location listener.
 * onDestroy removes that subscription. Each fix is checked against MapUtils so that sentinel
 * coordinates are dropped. Credentials are read from AppData on every fix, and the request is sent
 * asynchronously with both result callbacks left empty, so a failed pulse is simply lost. The
 * service cannot be bound.
 */
package ir.syvoza.b2b.tracker.services

import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.IBinder

import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import ir.syvoza.b2b.tracker.R
import ir.syvoza.b2b.tracker.network.UserApi
import ir.syvoza.b2b.tracker.utils.AppData
import ir.syvoza.b2b.tracker.utils.MapUtils

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PulseService : Service(), LocationListener {

    private val locationManager by lazy { getSystemService(Context.LOCATION_SERVICE) as LocationManager }

    override fun onCreate() {
        super.onCreate()
        // The channel has to exist before startForeground posts a notification that names the
        // "pulse" channel.
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder("pulse", NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(getString(R.string.pulse_channel))
                .build()
        )
        startForeground(
            1,
            NotificationCompat.Builder(this, "pulse")
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentText(getString(R.string.pulse_running))
                .setOngoing(true)
                .build()
        )
        // The arguments are a 10000 ms minimum interval and a 0 m minimum distance, so fixes
        // arrive at most every ten seconds whether or not the device moves. Updates come on this
        // thread's looper, which is the main one.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000L, 0f, this)
    }

    override fun onLocationChanged(location: Location) {
        // Coordinates that MapUtils does not treat as known, such as its unknown or bad sentinels,
        // send nothing.
        if (!MapUtils.isLocationKnown(location.latitude, location.longitude)) return
        // AppData is read again on every fix, so credentials changed after the service started are
        // picked up.
        val data = AppData(this)
        UserApi.getUserService().pulse(data.username, data.password, location.latitude, location.longitude)
            .enqueue(object : Callback<Unit> {
                override fun onResponse(call: Call<Unit>, response: Response<Unit>) {}

                override fun onFailure(call: Call<Unit>, t: Throwable) {}
            })
    }

    override fun onDestroy() {
        // Unsubscribing here stops further fixes from reaching a destroyed service.
        locationManager.removeUpdates(this)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
