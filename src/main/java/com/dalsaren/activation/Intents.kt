/*
 * Starts external activities from a Context: openWhatsApp tries each WhatsApp package in turn,
 * then any ACTION_VIEW handler, then shows a toast, while dial opens the dialer with a +91 prefix.
 */
package com.dalsaren.activation

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

object Intents {

    private fun installed(ctx: Context, pkg: String) =
        try { ctx.packageManager.getPackageInfo(pkg, 0); true } catch (_: Exception) { false }

    /** Open a link in WhatsApp Business / WhatsApp if available, else default handler. */
    fun openWhatsApp(ctx: Context, url: String) {
        val uri = Uri.parse(url)
        // The Business package is tried first; a start that throws moves on to the next package.
        for (pkg in listOf("com.whatsapp.w4b", "com.whatsapp")) {
            if (installed(ctx, pkg)) {
                try {
                    ctx.startActivity(Intent(Intent.ACTION_VIEW, uri).setPackage(pkg))
                    return
                } catch (_: Exception) { /* try next */ }
            }
        }
        try {
            ctx.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (_: Exception) {
            Toast.makeText(ctx, "WhatsApp not available", Toast.LENGTH_LONG).show()
        }
    }

    fun dial(ctx: Context, mobile10: String) {
        // A number such as 9876543210 becomes tel:+919876543210; a blank one only shows a toast.
        if (mobile10.isBlank()) { Toast.makeText(ctx, "No mobile", Toast.LENGTH_SHORT).show(); return }
        ctx.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:+91$mobile10")))
    }
}
