/*
 * Callback that the engine calls when an import has finished.
 */
package com.dravirex.engine;

public interface DravirexEngineStartupListener {
    public void importComplete();
}
