package com.zj.sitecamera.api

/** 对一条 base 发 base + path 的 [ApiClient.getOnce]。 */
internal class GetOncePath(
    private val path: String,
) : (String) -> String {
    /**
     * Plain concatenation; no separator is inserted between base and path.
     */
    override fun invoke(b: String): String = ApiClient.getOnce(b + path)
}
