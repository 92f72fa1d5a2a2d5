/*
 * Stand-in for the device's input method. Robolectric's InputMethodManager shadow always answers
 * isActive() with false; on a device it is true while an input method serves the window. This
 * shadow answers with whether the soft keyboard shows. Runs that need it name it in
 * @Config(shadows = SoftKeyboard.class).
 */
package device;

import android.view.inputmethod.InputMethodManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;

@Implements(InputMethodManager.class)
public class SoftKeyboard extends ShadowInputMethodManager {

    @Implementation
    @Override
    protected boolean isActive() {
        return isSoftInputVisible();
    }
}
