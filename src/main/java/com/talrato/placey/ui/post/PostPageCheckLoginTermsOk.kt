/*
 * Singleton no-argument callback; invoking it does nothing at all.
 */
package com.talrato.placey.ui.post

object PostPageCheckLoginTermsOk : ()->Unit {
    override fun invoke() {
    }
}
