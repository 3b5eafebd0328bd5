package com.zj.sitecamera.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Suspend calls that fetch and change organisation nodes, directories, locations and photos,
// each run on the IO dispatcher.
object ApiClient {

    // ════════════════════════════════════════════════════════
    //  业务 API（在协程里调用，自动切到 IO 线程）
    // ════════════════════════════════════════════════════════

    // ── 组织机构/团队 ───────────────────────────────────────
    suspend fun fetchOrgInfo(): Result<Pair<List<OrgNode>, List<Member>>> =
        withContext(Dispatchers.IO) { fetchOrgInfoWork() }

    /**
     * Dispatchers.IO keeps the blocking work off the caller's thread. If the caller is cancelled,
     * withContext can throw CancellationException even after saveOrgNodeWork has finished, so the
     * change may take effect with no Result reaching the caller.
     */
    suspend fun saveOrgNode(id: String, name: String, parentId: String, order: Int): Result<Unit> =
        withContext(Dispatchers.IO) { saveOrgNodeWork(id, name, parentId, order) }

    suspend fun deleteOrgNode(id: String): Result<Unit> =
        withContext(Dispatchers.IO) { deleteOrgNodeWork(id) }

    /**
     * dirId defaults to an empty string so callers without a directory can omit it; it is passed
     * on to saveLocationWork unchanged.
     */
    suspend fun saveLocation(id: String, name: String, lng: Double, lat: Double, address: String, radius: Int, remark: String, dirId: String = ""): Result<Unit> =
        withContext(Dispatchers.IO) { saveLocationWork(id, name, lng, lat, address, radius, remark, dirId) }

    // ── 文件夹/目录 ─────────────────────────────────────
    suspend fun fetchDirs(): Result<List<DirNode>> =
        withContext(Dispatchers.IO) { fetchDirsWork() }

    suspend fun saveDir(id: String, name: String, parentId: String, order: Int): Result<Unit> =
        withContext(Dispatchers.IO) { saveDirWork(id, name, parentId, order) }

    suspend fun deleteDir(id: String): Result<Unit> =
        withContext(Dispatchers.IO) { deleteDirWork(id) }

    suspend fun deleteLocation(id: String): Result<Unit> =
        withContext(Dispatchers.IO) { deleteLocationWork(id) }

    // ── 云端照片 ────────────────────────────────────────────
    suspend fun fetchPhotos(place: String = "", from: String = "", to: String = "", deleted: Boolean = false, marked: Boolean = false): Result<List<CloudPhoto>> =
        withContext(Dispatchers.IO) { fetchPhotosWork(place, from, to, deleted, marked) }

    suspend fun photoMark(id: String, marked: Boolean): Result<Unit> =
        withContext(Dispatchers.IO) { photoMarkWork(id, marked) }

    /**
     * The whole id list goes to photoMoveWork in one call and comes back as a single Result, with
     * no per-id outcome.
     */
    suspend fun photoMove(ids: List<String>, locId: String): Result<Unit> =
        withContext(Dispatchers.IO) { photoMoveWork(ids, locId) }

}
