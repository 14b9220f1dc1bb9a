package com.dalsaren.activation

/**
 * Seam between the transport (FbDb) and the authenticated session that owns the
 * login token.
 */
interface TokenSource {
    /**
     * Nullable: an implementation may have no token to give.
     */
    fun token(): String?
}
