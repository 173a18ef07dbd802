// Stand-in for AndroidX view binding's ViewBinding (androidx.databinding:viewbinding is not served
// on Maven Central): the type of the generated binding classes in com.talrato.placey.databinding.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
