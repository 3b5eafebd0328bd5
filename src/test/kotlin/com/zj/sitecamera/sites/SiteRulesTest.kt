package com.zj.sitecamera.sites

import com.zj.sitecamera.api.ApiClient
import com.zj.sitecamera.ui.DirNodeGrouping
import com.zj.sitecamera.util.GeoUtil
import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules the site screens rest on: CRS conversions and the directory badge grouping. */
class SiteRulesTest {

    /** Known values of the public WGS84 -> GCJ02 -> BD09 algorithm for (39.915, 116.404). */
    @Test fun convertsWgs84ToEachCrs() {
        fun check(crs: String, lat: Double, lng: Double) {
            val (la, ln) = GeoUtil.convert(39.915, 116.404, crs)
            assertEquals(crs, lat, la, 1e-9)
            assertEquals(crs, lng, ln, 1e-9)
        }
        check("WGS84", 39.915, 116.404)
        check("CGCS2000", 39.915, 116.404)
        check("GCJ02", 39.91640428150164, 116.41024449916938)
        check("BD09", 39.922699552216216, 116.41662724378733)
        // Outside China GCJ02 is not offset, and an unknown code reads as WGS84.
        assertEquals(48.8584 to 2.2945, GeoUtil.convert(48.8584, 2.2945, "GCJ02"))
        assertEquals("WGS84", GeoUtil.crsInfo("XYZ").code)
        assertEquals("116.410244", GeoUtil.fmt(116.41024449916938))
    }

    /** Badges count each directory's direct subdirectories: grouped by parentId, roots under "". */
    @Test fun groupsDirectoriesByParent() {
        val dirs = listOf(
            ApiClient.DirNode("a", "公司", "", 0),
            ApiClient.DirNode("b", "南郑区", "a", 0),
            ApiClient.DirNode("c", "城固县", "a", 1),
            ApiClient.DirNode("d", "阳春镇", "b", 0),
        )
        assertEquals(mapOf("" to 1, "a" to 2, "b" to 1), DirNodeGrouping(dirs).eachCount())
    }
}
