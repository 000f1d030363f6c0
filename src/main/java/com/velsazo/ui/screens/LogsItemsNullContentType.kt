package com.velsazo.ui.screens

// Default content type for lazy list items: always null.
object LogsItemsNullContentType : (Any) -> Any? {
    /**
     * Returning null for every item gives all items one shared content type.
     */
    override fun invoke(item: Any): Any? = null
}
