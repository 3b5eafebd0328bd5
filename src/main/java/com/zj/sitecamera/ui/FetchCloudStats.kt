/*
 * Suspends on ApiClient.fetchLocStats and passes its cloud-statistics Result through unchanged.
 */
package com.zj.sitecamera.ui

import com.zj.sitecamera.api.ApiClient

suspend fun fetchCloudStats(): Result<ApiClient.CloudStats> = ApiClient.fetchLocStats()
