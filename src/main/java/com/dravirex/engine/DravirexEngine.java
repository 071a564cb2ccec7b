/*
 * Abstract tab activity that reacts to tab changes and import completion, leaving tab switching by
 * id to subclasses.
 */
package com.dravirex.engine;

import android.app.TabActivity;
import android.widget.TabHost;

public abstract class DravirexEngine extends TabActivity implements
        TabHost.OnTabChangeListener, DravirexEngineStartupListener {
    public abstract void switchTab(int tabId);
}
