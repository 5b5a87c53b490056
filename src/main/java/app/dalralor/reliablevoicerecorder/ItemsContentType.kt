package app.dalralor.reliablevoicerecorder

internal class ItemsContentType: (Int) -> Any? {
    private val contentType: (Any?) -> Any?
    private val items: List<Any?>
    constructor(contentType: (Any?) -> Any?, items: List<Any?>) : super() {
        this.contentType = contentType
        this.items = items
    }
    /**
     * Content type is derived per item so rows of the same type can reuse compositions.
     */
    override fun invoke(index: Int): Any? {
        return this.contentType(this.items.get(index))
    }
}
