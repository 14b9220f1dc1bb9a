package com.dalsaren.distributor

import com.dalsaren.activation.Distributor
import com.dalsaren.activation.FbAuth
import com.dalsaren.activation.Mobile
import com.dalsaren.activation.Repo

/**
 * Process-wide state shared by every screen; clear() resets all three fields together.
 */
object Session {
    var auth: FbAuth? = null
    var repo: Repo? = null
    var dist: Distributor? = null
    /**
     * Throws IllegalStateException when no repo is set.
     */
    fun repo(): Repo = repo ?: error("Not signed in")
    /** Logged in AND approved (active). */
    fun ready(): Boolean = auth != null && repo != null && dist?.isActive == true
    /** This distributor's own mobile (normalized, or trimmed if it does not normalize). */
    fun ownMobile(): String = Mobile.normalize(dist?.mobile ?: "").ifEmpty { dist?.mobile?.trim() ?: "" }
    /**
     * Resets everything, so ready() is false until the next connect.
     */
    fun clear() { auth = null; repo = null; dist = null }
}
