package com.zj.sitecamera.ui

/** 新建目录。 */
internal suspend fun LocationsActivity.createDir(name: String, parentId: String?) = doCreateDir(name, parentId.orEmpty())
