package com.zj.sitecamera.api

/**
 * 以基础地址 b 拼接 path，发送一次 DELETE 请求。
 */
class DeleteRequest(private val path: String) : (String) -> String {
    /**
     * b and path are joined as-is, with no separator added.
     */
    override fun invoke(b: String): String = ApiClient.requestOnce(b + path, "DELETE")
}
