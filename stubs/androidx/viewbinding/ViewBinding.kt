// Stand-in for androidx.viewbinding.ViewBinding (androidx.databinding:viewbinding, not served): the interface balloon 1.3.4's bindings implement.
package androidx.viewbinding

import android.view.View

interface ViewBinding {
    fun getRoot(): View
}
