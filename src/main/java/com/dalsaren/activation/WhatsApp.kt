package com.dalsaren.activation

import java.net.URLEncoder

/** Builds wa.me links with pre-filled message text. */
object WhatsApp {
    /**
     * The number is inserted unencoded, so it must be digits only, country code first.
     */
    fun url(number: String, text: String): String {
        // URLEncoder turns spaces into "+"; a literal "+" is already "%2B", so only spaces change.
        // "a b+c" becomes "a%20b%2Bc".
        val enc = URLEncoder.encode(text, "UTF-8").replace("+", "%20")
        return "https://wa.me/$number?text=$enc"
    }

    /** Distributor → admin activation/registration request. */
    fun toAdmin(text: String) = url("910000000000", text)

    /**
     * Text of a distributor → admin request carrying the full context (name, mobile,
     * dist ID, device, APK version).
     */
    fun distributorRequest(
        name: String, mobile: String, code: String, device: String, appVersion: String,
    ) = "DalsaRen Distributor Activation Request\n" +
        "Name: $name\n" +
        "Mobile: $mobile\n" +
        "Distributor ID: $code\n" +
        "Device: $device\n" +
        "App: Distributor v$appVersion\n" +
        "Please activate my distributor account."

    /** Distributor → customer, addressed to the customer's 10-digit mobile. */
    fun toCustomer(mobile10: String, text: String) = url("91$mobile10", text)
}
