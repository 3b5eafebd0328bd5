/*
 * Suspends while ApiClient.probeEntry runs and returns its Boolean unchanged.
 */
package com.zj.sitecamera.ui

import com.zj.sitecamera.api.ApiClient

suspend fun checkOnlineEntryOk(): Boolean = ApiClient.probeEntry()
