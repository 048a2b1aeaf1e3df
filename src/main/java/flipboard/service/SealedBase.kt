/*
 * Sealed base type; its constructor takes a flag but keeps no property.
 */
package flipboard.service

sealed class SealedBase(flag: Boolean)
