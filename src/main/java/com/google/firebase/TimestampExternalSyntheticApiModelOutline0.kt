/*
 * Each member forwards its arguments unchanged to one framework or Material view method and
 * returns that method's result, if any. The object keeps no state, so calls need no particular
 * order. Overloads share the name m and differ only in parameter types, while m$1 offers a second
 * call for the same receiver types.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE")

package com.google.firebase

import android.content.res.loader.ResourcesLoader
import android.view.ViewStructure
import android.view.WindowInsets
import android.view.autofill.AutofillId
import com.google.android.material.bottomappbar.BottomAppBar
import com.google.android.material.navigation.NavigationBarItemView
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.textfield.TextInputLayout

/** Static wrappers around framework calls that exist only on newer API levels. */
object `Timestamp$$ExternalSyntheticApiModelOutline0` {
    /**
     * JvmStatic makes each member a true static method, so Java callers need no instance; each
     * call to this one builds a new loader.
     */
    @JvmStatic
    fun m(): ResourcesLoader {
        return ResourcesLoader()
    }

    @JvmStatic
    fun m(snackbarBaseLayout: BaseTransientBottomBar.SnackbarBaseLayout): WindowInsets? {
        // Returns null while the snackbar layout is not attached to a window, just as the
        // framework call does.
        return snackbarBaseLayout.getRootWindowInsets()
    }

    @JvmStatic
    fun m(textInputLayout: TextInputLayout): AutofillId? {
        return textInputLayout.getAutofillId()
    }

    @JvmStatic
    fun m_3() {
    }

    @JvmStatic
    fun m(bottomAppBar: BottomAppBar, i: Int) {
        bottomAppBar.setOutlineAmbientShadowColor(i)
    }

    @JvmStatic
    fun m(navigationBarItemView: NavigationBarItemView, z: Boolean) {
        navigationBarItemView.setDefaultFocusHighlightEnabled(z)
    }

    @JvmStatic
    fun m(textInputLayout: TextInputLayout, viewStructure: ViewStructure, i: Int) {
        textInputLayout.onProvideAutofillStructure(viewStructure, i)
    }

    /**
     * Pairs with the ambient-shadow overload above, setting the spot shadow color instead; the
     * color int is passed through unchanged.
     */
    @JvmStatic
    fun `m$1`(bottomAppBar: BottomAppBar, i: Int) {
        bottomAppBar.setOutlineSpotShadowColor(i)
    }

    @JvmStatic
    fun `m$1`(textInputLayout: TextInputLayout, viewStructure: ViewStructure, i: Int) {
        textInputLayout.onProvideAutofillVirtualStructure(viewStructure, i)
    }
}
