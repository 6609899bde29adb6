package com.ixtefen.sdk.android.jsInterface

/** An object a web view exposes to its page as the JavaScript global [name]. */
interface JsInterface {
    val name: String
}
