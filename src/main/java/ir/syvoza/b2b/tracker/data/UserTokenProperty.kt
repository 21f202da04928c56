/*
 * Payload holding the token string from a JSON token field, null when missing.
 */
package ir.syvoza.b2b.tracker.data

class UserTokenProperty(val token: String?)
