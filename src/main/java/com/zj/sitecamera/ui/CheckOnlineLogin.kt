package com.zj.sitecamera.ui

import com.zj.sitecamera.api.ApiClient
import kotlinx.coroutines.Deferred

/**
 * Suspends until loginD completes; if loginD failed with an exception, await rethrows it.
 */
suspend fun awaitLogin(loginD: Deferred<Result<ApiClient.CloudStats>>): Result<ApiClient.CloudStats> = loginD.await()
