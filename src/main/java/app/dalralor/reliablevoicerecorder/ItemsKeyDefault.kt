/*
 * A key function that returns null for every item.
 */
package app.dalralor.reliablevoicerecorder

internal object ItemsKeyDefault: (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
