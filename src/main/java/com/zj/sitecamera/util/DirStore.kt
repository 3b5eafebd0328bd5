/*
 * Caches the directory list as a JSON array string in Prefs and derives tree views from it in
 * memory. refresh fetches from ApiClient and writes the cache only on a non-empty success, while
 * load parses it back. children, roots, pathOf and flatten work only on the list passed in, so
 * callers load once and filter locally.
 */
package com.zj.sitecamera.util

import com.zj.sitecamera.api.ApiClient
import com.zj.sitecamera.data.Prefs
import org.json.JSONArray
import org.json.JSONObject

/**
 * 目录缓存：全量拉取目录，本地缓存，供整个应用使用。
 * 各处只做本地过滤/面包屑。
 */
object DirStore {

  fun load(): List<ApiClient.DirNode> {
    val raw = Prefs.dirsCache
    // A blank cache or malformed JSON both yield an empty list instead of throwing.
    if (raw.isBlank()) return emptyList()
    return try {
      val arr = JSONArray(raw)
      (0 until arr.length()).map { i ->
        val o = arr.getJSONObject(i)
        ApiClient.DirNode(
          o.optString("id"), o.optString("name"),
          o.optString("parent_id"), o.optInt("order")
        )
      }
    } catch (e: Exception) { emptyList() }
  }

  fun save(list: List<ApiClient.DirNode>) {
    val arr = JSONArray()
    for (n in list) {
      arr.put(
        JSONObject()
          .put("id", n.id).put("name", n.name)
          .put("parent_id", n.parentId).put("order", n.order)
      )
    }
    Prefs.dirsCache = arr.toString()
  }

  fun clear() {
    Prefs.dirsCache = ""
  }

  /** 联网静默刷新缓存；调用方决定是否刷新界面。 */
  suspend fun refresh(): Result<List<ApiClient.DirNode>> {
    val r = ApiClient.fetchDirs()
    // An empty successful result leaves the old cache in place, and failures are returned
    // unchanged.
    if (r.isSuccess && r.getOrThrow().isNotEmpty()) save(r.getOrThrow())
    return r
  }

  fun children(list: List<ApiClient.DirNode>, parentId: String) =
    list.filter { it.parentId == parentId }.sortedWith(compareBy({ it.order }, { it.name }))

  fun roots(list: List<ApiClient.DirNode>): List<ApiClient.DirNode> {
    if (list.isEmpty()) return emptyList()
    val r = list.filter { it.parentId.isBlank() }.sortedWith(compareBy({ it.order }, { it.name }))
    // If no node has a blank parent, roots fall back to nodes whose parent is absent from the
    // list, so a subtree whose top parent is missing still has roots.
    if (r.isNotEmpty()) return r
    val ids = list.map { it.id }.toSet()
    return list.filter { it.parentId !in ids }.sortedWith(compareBy({ it.order }, { it.name }))
  }

  fun pathOf(list: List<ApiClient.DirNode>, id: String): String {
    // 最多向上追溯 8 层
    val parts = ArrayList<String>(); var cur = id; var steps = 0
    // The check runs before the increment, so at most 8 names are collected, which also bounds a
    // parent cycle. An unknown id ends the walk early.
    while (cur.isNotBlank() && steps++ < 8) {
      val n = list.firstOrNull { it.id == cur } ?: break
      parts.add(0, n.name); cur = n.parentId
    }
    return parts.joinToString(" / ")
  }

  fun flatten(list: List<ApiClient.DirNode>): List<Pair<ApiClient.DirNode, Int>> {
    val out = ArrayList<Pair<ApiClient.DirNode, Int>>()
    fun walk(pid: String, depth: Int) {
      children(list, pid).forEach { n -> out.add(n to depth); walk(n.id, depth + 1) }
    }
    // Each root gets depth 0, its children 1 and grandchildren 2, emitted in pre-order.
    roots(list).forEach { r -> out.add(r to 0); walk(r.id, 1) }
    return out
  }
}
