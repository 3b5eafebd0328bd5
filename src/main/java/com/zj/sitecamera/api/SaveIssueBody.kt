package com.zj.sitecamera.api

import com.zj.sitecamera.data.Prefs
import org.json.JSONArray
import org.json.JSONObject

// 说明：保存一条问题记录。id 为空白时不发送；包含标题、正文、图片列表以及置顶/已解决两个标记。
internal fun saveIssueBody(issue: ApiClient.Issue): Result<ApiClient.Issue> = runCatching {
    val payload = JSONObject().apply {
        // A blank id is left out of the payload entirely rather than sent as an empty string.
        if (issue.id.isNotBlank()) put("id", issue.id)
        put("title", issue.title)
        put("content", issue.content)
        put("images", JSONArray(issue.images))
        put("pinned", issue.pinned)
        put("fixed", issue.fixed)
    }
    val resp = ApiClient.post("/api/issues", payload, Prefs.token)
    // The returned issue is parsed from the response, not echoed from the argument.
    ApiClient.issueFrom(JSONObject(resp))
}
