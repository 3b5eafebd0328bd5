/*
 * Keeps a salted SHA-256 admin password in Prefs together with a failure counter and a timed
 * lockout. setPassword writes a fresh random salt and hash and clears both counters. verify
 * refuses while a lock is active, then compares hashes, counting consecutive failures until
 * MAX_FAIL sets a lock.
 */
package com.zj.sitecamera.util

import com.zj.sitecamera.data.Prefs
import java.security.MessageDigest
import java.util.UUID

/**
 * 超级管理员密码。
 * 哈希 = SHA-256(salt + ":" + 密码)；失败 5 次锁 5 分钟。
 */
object AdminAuth {

    const val MAX_FAIL = 5
    /**
     * Five minutes in milliseconds.
     */
    private const val LOCK_MS = 5 * 60 * 1000L

    fun isSet(): Boolean = Prefs.adminPwdHash.isNotBlank()

    fun setPassword(pwd: String) {
        val salt = UUID.randomUUID().toString().replace("-", "")
        Prefs.adminPwdSalt = salt
        Prefs.adminPwdHash = hash(pwd, salt)
        Prefs.adminFailCount = 0
        Prefs.adminLockUntil = 0L
    }

    /** 锁定剩余毫秒（0 表示未锁） */
    fun lockedRemainMs(): Long {
        val until = Prefs.adminLockUntil
        val now = System.currentTimeMillis()
        return if (until > now) until - now else 0L
    }

    sealed class Result {
        object Ok : Result()
        data class Locked(val untilMs: Long) : Result()
        data class Wrong(val remain: Int) : Result()
    }

    fun verify(pwd: String): Result {
        // Locked carries the absolute end timestamp, not the remaining time.
        if (lockedRemainMs() > 0) return Result.Locked(Prefs.adminLockUntil)
        val ok = hash(pwd, Prefs.adminPwdSalt) == Prefs.adminPwdHash
        if (ok) {
            Prefs.adminFailCount = 0
            Prefs.adminLockUntil = 0L
            return Result.Ok
        }
        val f = Prefs.adminFailCount + 1
        Prefs.adminFailCount = f
        if (f >= MAX_FAIL) {
            Prefs.adminLockUntil = System.currentTimeMillis() + LOCK_MS
            // Clearing the count at lock time gives a full MAX_FAIL attempts once the lock
            // expires.
            Prefs.adminFailCount = 0
            return Result.Locked(Prefs.adminLockUntil)
        }
        // Example: the third consecutive failure returns Wrong(2).
        return Result.Wrong(MAX_FAIL - f)
    }

    private fun hash(pwd: String, salt: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        return md.digest("$salt:$pwd".toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
