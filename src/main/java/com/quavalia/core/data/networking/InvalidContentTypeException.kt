/*
 * Defines a throwable with a fixed invalid content-type message.
 */
package com.quavalia.core.data.networking

/**
 * Subclasses Throwable directly, so catch (e: Exception) handlers never catch it.
 */
class InvalidContentTypeException : Throwable(message = "Invalid content-type header")
