/*
 * Suspends on ApiClient.fetchStorageStatus and returns its storage-status Result unchanged.
 */
package com.zj.sitecamera.ui

import com.zj.sitecamera.api.ApiClient

suspend fun fetchOssStatus(): Result<ApiClient.StorageStatus> = ApiClient.fetchStorageStatus()
