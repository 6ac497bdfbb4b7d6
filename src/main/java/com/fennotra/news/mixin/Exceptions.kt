/*
 * Exception types for a cached resource still missing after retries, and for wrapping an
 * underlying cause.
 */
package com.fennotra.news.mixin

class NoResourceException(attempts: Int) : Exception("No cached resource after $attempts attempts")

class ToResearchMSException(e: Throwable) : Exception(e)

class ToResearchVRFException(e: Throwable) : Exception(e)

class ToResearchWBAException(e: Throwable) : Exception(e)
