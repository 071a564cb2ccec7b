/*
 * Callback that refreshes a result list once an asynchronous task finishes.
 */
package com.dravirex.engine.utils;

public interface DravirexEngineRefreshResultTableList {
	void refreshResultTableListWhenAsyncTaskFinished();
}
