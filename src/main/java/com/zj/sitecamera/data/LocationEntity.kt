/*
 * Room row for one saved site with its coordinates, radius and dirId, plus the rule for deciding
 * whether two rows are one site.
 */
package com.zj.sitecamera.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "locations")
data class LocationEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val code: String = "",
    val name: String = "",
    val lat: Double = 0.0,
    val lng: Double = 0.0,
    val address: String = "",
    val radius: Int = 0,
    val remark: String = "",
    val dirId: String = "",
) {
    /** 判断是否为同一地点。
     *  两者 code 均非空时按 code 比较，否则按 name+dirId 组合判重。*/
    fun sameSite(o: LocationEntity?): Boolean {
        if (o == null) return false
        // Example: codes "A1" and "" fall through to name plus dirId, so a row lacking a code can
        // still match.
        if (code.isNotBlank() && o.code.isNotBlank()) return code == o.code
        return name == o.name && dirId == o.dirId
    }
}
