package com.dravirex.engine.utils;

/**
 * Activity base that keeps a flag telling whether the map has to be reloaded.
 */

public class DravirexEngineFragmentManager extends ParentSherlockActivity {

    /**
     * Boxed Boolean, so callers that compare the getter result with == compare references, not
     * values.
     */
    protected Boolean forceReloadMap = false;

    public void setForceReloadMap(){
        Log.v("breakdevMAP","setForceReloadMap");
        forceReloadMap = true;
    }

    public void delForceReloadMap(){
        Log.v("breakdevMAP","delForceReloadMap");
        forceReloadMap = false;
    }

    public Boolean getForceReloadMap(){
        Log.v("breakdevMAP","getForceReloadMap="+forceReloadMap);
        return forceReloadMap;
    }
}
