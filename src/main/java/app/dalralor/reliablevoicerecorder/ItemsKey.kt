package app.dalralor.reliablevoicerecorder

internal class ItemsKey: (Int) -> Any? {
    private val key: (Any?) -> Any?
    private val items: List<Any?>
    constructor(key: (Any?) -> Any?, items: List<Any?>) : super() {
        this.key = key
        this.items = items
    }
    /**
     * Throws IndexOutOfBoundsException if index is outside items.
     */
    override fun invoke(index: Int): Any? {
        return this.key(this.items.get(index))
    }
}
