/*
 * Lets a background task tell its caller that it finished and whether it succeeded.
 */
package com.dravirex.engine.utils;

public interface DravirexEngineDialogDismissInterface {
	
	public void dismissDialogWhenAsyncTaskFinished(boolean finished);

}
