package com.zj.sitecamera.api

/** 测延迟：返回选中（最快）入口的延迟 ms。 */
internal suspend fun ping(): Result<Long> = runCatching { ApiClient.probeFastest().second }
