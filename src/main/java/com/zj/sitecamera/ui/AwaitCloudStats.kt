package com.zj.sitecamera.ui

import com.zj.sitecamera.api.ApiClient
import kotlinx.coroutines.Deferred

/**
 * Suspends until statsD completes; if statsD failed with an exception, await rethrows it.
 */
suspend fun awaitCloudStats(statsD: Deferred<Result<ApiClient.CloudStats>>): Result<ApiClient.CloudStats> = statsD.await()
