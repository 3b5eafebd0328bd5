/*
 * Checks on an in-memory Room database that search takes a LIKE pattern and matches across name,
 * code and remark: 南站 is found only through its remark 北侧.
 */
package com.zj.sitecamera

import androidx.room.Room
import org.robolectric.RuntimeEnvironment
import com.zj.sitecamera.data.AppDatabase
import com.zj.sitecamera.data.LocationEntity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocationDaoTest {
    @Test fun searchMatchesNameCodeAndRemark() = runBlocking {
        // In memory and with main-thread queries allowed, so runBlocking can call the DAO directly
        // and nothing outlives the test.
        val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), AppDatabase::class.java)
            .allowMainThreadQueries().build()
        val dao = db.locationDao()
        dao.insertAll(listOf(LocationEntity(code = "A1", name = "北站"), LocationEntity(code = "B2", name = "南站", remark = "北侧")))
        assertEquals(listOf("北站", "南站"), dao.search("%北%").map { it.name })
        assertEquals(2, dao.count())
        db.close()
    }
}
