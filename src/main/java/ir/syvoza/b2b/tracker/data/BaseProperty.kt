/*
 * Generic envelope that Gson fills from a JSON object's data field, which may be absent.
 */
package ir.syvoza.b2b.tracker.data

class BaseProperty<T>(val data: T?)
