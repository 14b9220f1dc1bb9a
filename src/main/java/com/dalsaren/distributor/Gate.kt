package com.dalsaren.distributor

import android.os.Build

import com.dalsaren.activation.Credentials
import com.dalsaren.activation.Distributor
import com.dalsaren.activation.DistributorCode
import com.dalsaren.activation.FbAuth
import com.dalsaren.activation.FbDb
import com.dalsaren.activation.Repo

/**
 * Decides what the app should show, driven by the per-installation node
 * /distributors/{uid}; the Firebase uid stored in EncryptedSharedPreferences is the key.
 *
 * Outcomes:
 *  - NotRegistered : no credentials/profile yet → show registration.
 *  - Ok            : /distributors/{uid} exists.
 *  - Removed       : was registered, node now gone (admin Remove) → no automatic
 *                    re-registration.
 */
sealed class Gate {
    data class Ok(val d: Distributor) : Gate()
    object NotRegistered : Gate()
    object Removed : Gate()

    companion object {
        /**
         * trim drops the stray space when MANUFACTURER or MODEL is empty.
         */
        fun deviceModel(): String = "${Build.MANUFACTURER} ${Build.MODEL}".trim()

        /** Sign in (restoring via the refresh token when possible) and open Firebase. */
        fun connect(store: DStore, dbUrl: String, apiKey: String): FbAuth {
            val cur = Session.auth
            // Reuse the live session only if it belongs to the stored uid and has both a token and
            // a repo.
            if (cur != null && cur.uid == store.uid && cur.idToken.isNotBlank() && Session.repo != null) return cur
            val auth = FbAuth(apiKey)
            // Any restore failure falls back to password sign-in; a sign-in failure propagates to
            // the caller.
            try { auth.restore(store.refresh, store.email) }
            catch (_: Exception) { auth.signIn(store.email, store.password) }
            // Save the refresh token after every connect so the next cold start restores with the
            // latest one.
            store.refresh = auth.refreshToken
            Session.auth = auth
            Session.repo = Repo(FbDb(dbUrl, auth))
            return auth
        }

        /**
         * Create the installation if there is no saved identity yet (persisting a random
         * email/password and the uid), otherwise sign in with the saved one; then save the
         * profile, write /distributors/{uid} and claim the mobile index.
         */
        fun register(
            store: DStore, dbUrl: String, apiKey: String,
            name: String, mobile: String, appVersion: String,
        ) {
            // Without a complete identity a new account is created and its uid becomes the node
            // key.
            if (!store.hasIdentity) {
                val email = Credentials.randomEmail()
                val pass = Credentials.randomPassword()
                val auth = FbAuth(apiKey)
                auth.signUp(email, pass)
                // Credentials are saved before the node write, so a failed write can be retried
                // under the same uid.
                store.email = email
                store.password = pass
                store.refresh = auth.refreshToken
                store.uid = auth.uid
                Session.auth = auth
                Session.repo = Repo(FbDb(dbUrl, auth))
            } else {
                connect(store, dbUrl, apiKey)
            }
            // Name is trimmed, mobile is saved as given.
            store.name = name.trim(); store.mobile = mobile
            writeNode(store, appVersion)
        }

        /** Write the node under the EXISTING identity (keeps the same uid and distributor code). */
        private fun writeNode(store: DStore, appVersion: String) {
            val uid = store.uid
            // The code comes from the uid, so rewriting under the same uid keeps the same code.
            Session.repo().createDistributor(uid, Distributor.registrationPayload(
                name = store.name, mobile = store.mobile, code = DistributorCode.fromUid(uid),
                authEmail = store.email, appVersion = appVersion, deviceModel = deviceModel(),
            ))
            // Set only after the node exists. If createDistributor throws, the flag stays false
            // and resolve may recreate the node.
            store.registered = true
            Session.repo().claimMobile(uid, store.mobile)
        }

        /** After a Remove: write the node again for THIS phone (same saved identity). */
        fun registerAgain(store: DStore, dbUrl: String, apiKey: String, appVersion: String) {
            // Reuses the saved identity, so the node returns under the same uid and code.
            connect(store, dbUrl, apiKey)
            writeNode(store, appVersion)
        }

        /** Decide the screen for a cold start. */
        fun resolve(store: DStore, dbUrl: String, apiKey: String, appVersion: String): Gate {
            if (!store.hasIdentity) return NotRegistered
            connect(store, dbUrl, apiKey)
            var d = Session.repo().getDistributor(store.uid)
            if (d == null) {
                // Missing node. If we were registered before, the admin REMOVED it — do NOT recreate.
                if (store.registered) { Session.dist = null; return Removed }
                // Never registered → recreate under the existing identity once (if we have a profile).
                if (store.name.isBlank() || store.mobile.isBlank()) return NotRegistered
                // writeNode sets registered, so this recreation happens at most once.
                writeNode(store, appVersion)
                // Re-read to confirm; still missing falls through to Removed.
                d = Session.repo().getDistributor(store.uid)
            }
            if (d == null) return Removed
            // A failed touch does not stop the app from opening.
            try { Session.repo().touchDistributor(store.uid, appVersion, deviceModel()) } catch (_: Exception) {}
            // Re-assert the mobile index (unless blocked).
            if (!d.isBlocked && d.mobile.isNotBlank()) Session.repo().claimMobile(store.uid, d.mobile)
            // dist is set only on the Ok path.
            Session.dist = d
            return Ok(d)
        }
    }
}
