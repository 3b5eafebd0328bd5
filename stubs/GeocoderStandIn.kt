// Stand-in for the phone's geocoding service (android.location.Geocoder), whose server this machine
// can't reach: it answers the address the user gave for the place where they put the phone (Harness
// `at`), and no address anywhere else, as the service does for a place it knows nothing of. A
// Robolectric shadow, listed in src/test/resources/robolectric.properties.
package com.zj.sitecamera.stubs

import android.location.Address
import android.location.Geocoder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Geocoder::class)
class StandInGeocoder {

    companion object {
        /** The addresses of places, by latitude and longitude. */
        val addresses = java.util.concurrent.ConcurrentHashMap<Pair<Double, Double>, Address>()
    }

    @Implementation
    protected fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
        listOfNotNull(addresses[latitude to longitude]).take(maxResults)
}
