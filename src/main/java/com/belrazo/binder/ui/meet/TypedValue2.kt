/*
 * Holds an integer type tag with an untyped, nullable payload.
 */
package com.belrazo.binder.ui.meet

class TypedValue2(val type: Int, val payload: Any?) {
    companion object

}
