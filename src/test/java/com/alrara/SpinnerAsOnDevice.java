package com.alrara;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAdapterView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Host part: Robolectric's own AbsSpinner shadow reports setSelection to the listener at once;
 * on a device the selection is reported after the next layout. The app relies on the device
 * behaviour (the results fragment selects its sort order before its list exists), so the tests
 * run Android's own setSelection.
 */
@Implements(AbsSpinner.class)
public class SpinnerAsOnDevice extends ShadowAdapterView {

    @RealObject
    private AbsSpinner spinner;

    @Implementation
    protected void setSelection(int position) {
        reflector(SpinnerReflector.class, spinner).setSelection(position);
    }

    @ForType(AbsSpinner.class)
    interface SpinnerReflector {
        @Direct
        void setSelection(int position);
    }
}
