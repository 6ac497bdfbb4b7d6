/*
 * Shared lenient Json settings. Unknown keys are skipped and defaults are written. Nulls for
 * non-null properties and unknown enum values fall back to defaults.
 */
package com.fennotra.news.mixin

import kotlinx.serialization.json.Json

val json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
    coerceInputValues = true
}
