/*
 * Loads site locations on the IO dispatcher, adding pick=1 to the query when allSites is set, and
 * converts each JSON object into a LocationEntity whose code is its cloud id. Logo references are
 * gathered by id alongside and passed to LogoStore only after every entry has parsed; any
 * exception yields a failed Result.
 */
package com.zj.sitecamera.api

import com.zj.sitecamera.data.LocationEntity
import com.zj.sitecamera.util.LogoStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

suspend fun fetchLocationsRequest(allSites: Boolean): Result<List<LocationEntity>> = withContext(Dispatchers.IO) {
    try {
        val arr = JSONArray(ApiClient.get(if (allSites) "/api/locations?pick=1" else "/api/locations"))
        val list = ArrayList<LocationEntity>()
        val logoMap = HashMap<String, String>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val cloudId = o.optString("id")
            // A repeated id keeps the last logo value.
            logoMap[cloudId] = o.optString("logo")
            list.add(LocationEntity(
                code = cloudId, name = o.optString("name"),
                lng = o.optDouble("lng", 0.0), lat = o.optDouble("lat", 0.0),
                address = o.optString("address"), radius = o.optInt("radius", 0),
                remark = o.optString("remark"), dirId = o.optString("dir_id"),
            ))
        }
        LogoStore.setSiteMap(logoMap)
        Result.success(list)
    } catch (e: Exception) { Result.failure(e) }
}
