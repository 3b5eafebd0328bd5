package com.zj.sitecamera.api

import android.content.Context
import com.zj.sitecamera.util.WmTemplate

// Nested value types describing the directory-tree health report, the upload token,
// and the server-side watermark state.
class ApiClient(private val context: Context) {
    /**
     * ok is passed in, not computed from the problem lists.
     */
    data class TreeHealth(val ok: Boolean, val dirProblems: List<String>, val orgProblems: List<String>,
                          val dirCount: Int, val orgCount: Int, val ungroupedSites: Int)

    data class UploadToken(val key: String, val uptoken: String, val uploadHost: String, val bucket: String)

    /**
     * addrLevels defaults to null, so callers may omit it; equals and copy still include it.
     */
    data class WmServerState(val templates: List<WmTemplate>, val selected: String, val rev: Long,
                             val addrLevels: String? = null)

}
