package ir.syvoza.b2b.tracker.utils

object MapUtils {
    // Sentinel coordinates marking an invalid or not yet known location
    const val BAD_LAT: Double = -2000.0
    const val BAD_LONG: Double = -2000.0

    const val UNKNOWN_LAT: Double = -1000.0
    const val UNKNOWN_LONG: Double = -1000.0

    /**
     * False if either coordinate is null or equals a sentinel; both sentinels lie outside valid
     * coordinate ranges.
     */
    fun isLocationKnown(lat: Double?, long: Double?): Boolean =
        lat != null && long != null && lat != UNKNOWN_LAT && lat != BAD_LAT &&
                long != UNKNOWN_LONG && long != BAD_LONG
}
