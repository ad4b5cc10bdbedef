package com.dormevan.launcher;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part: the device's framework (target below 30) gives a toast a LinearLayout holding the
 * message TextView, which LauncherApp.showToast styles; Robolectric's makeText gives no view.
 */
@Implements(Toast.class)
public class ToastViewShadow extends ShadowToast {
    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = new Toast(context);
        LinearLayout view = new LinearLayout(context);
        TextView message = new TextView(context);
        message.setText(text);
        view.addView(message);
        toast.setView(view);
        toast.setText(text);
        toast.setDuration(duration);
        return toast;
    }
}
