package com.soldetro.burakkingsarki;

/**
 * Helper tied to the bound cache service. The screen only holds a reference to it and drops it
 * when the service goes away, so it has no members of its own.
 */
final class CacheHelper {
}
