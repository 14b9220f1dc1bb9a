package com.dalsaren.activation

/** A refused Firebase call: the HTTP status (0 when none) and the server's error text. */
class FbException(val code: Int, message: String) : Exception(message)
