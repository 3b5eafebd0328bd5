/*
 * Suspends until the deferred storage-status lookup finishes, then returns its Result.
 */
package com.zj.sitecamera.ui

import com.zj.sitecamera.api.ApiClient
import kotlinx.coroutines.Deferred

suspend fun awaitOss(ossD: Deferred<Result<ApiClient.StorageStatus>>): Result<ApiClient.StorageStatus> = ossD.await()
