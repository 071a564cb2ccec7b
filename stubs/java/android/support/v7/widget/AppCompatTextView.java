/*
 * Stand-in for appcompat-v7's android.support.v7.widget.AppCompatTextView.
 * Why: appcompat-v7 23.1.1 is served, but aapt refuses its resources beside ActionBarSherlock's
 * (attributes defined twice with different formats), and VerticalTextView is its only user.
 * On the platform TextView already does what the app needs from it, so this is a plain TextView
 * with the constructors its users call.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Unlike appcompat-v7's class, background tint attributes are ignored.
 */
public class AppCompatTextView extends TextView {

    public AppCompatTextView(Context context) {
        super(context);
    }

    public AppCompatTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
