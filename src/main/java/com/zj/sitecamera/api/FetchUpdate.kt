package com.zj.sitecamera.api

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 检查更新：比对各更新源，取版本号高者，同版本取更快的源 */
suspend fun ApiClient.fetchUpdate(): Result<ApiClient.AppUpdate> = withContext(Dispatchers.IO) {
    runCatching {
        // 拉更新源，返回（结果, 耗时ms）列表
        val results = fetchUpdateBothSources()
        // An empty list means every source failed. Among equal codes, 120 ms beats 300 ms because
        // elapsed time is negated.
        if (results.isEmpty()) throw IOException("\u66f4\u65b0\u6e90\u5747\u4e0d\u53ef\u7528")
        // 取版本高者；同版本取耗时小者（更快的源）
        results.maxWithOrNull(compareBy({ it.first.code }, { -it.second }))?.first
            ?: throw IOException("\u66f4\u65b0\u6e90\u5747\u4e0d\u53ef\u7528")
    }
}
