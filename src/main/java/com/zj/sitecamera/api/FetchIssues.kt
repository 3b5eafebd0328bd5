package com.zj.sitecamera.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

suspend fun fetchIssues(): Result<List<ApiClient.Issue>> = withContext(Dispatchers.IO) {
    runCatching {
        // Any request or parse error, including one from issueFrom, fails the whole list.
        val arr = JSONArray(ApiClient.get("/api/issues"))
        (0 until arr.length()).map { i -> ApiClient.issueFrom(arr.getJSONObject(i)) }
    }
}
