/*
 * A function object that fetches bytes once from the given base followed by the fixed path.
 */
package com.zj.sitecamera.api

internal class GetBytesOncePath(
    private val path: String,
) : (String) -> ByteArray {
    override fun invoke(b: String): ByteArray = ApiClient.getBytesOnce(b + path)
}
