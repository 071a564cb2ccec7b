/*
 * Callback that receives either a remotely fetched rating count or a failure notice.
 */
package com.dravirex.engine.utils;

public interface DravirexEngineRatingCountInterface {

	public abstract void ratingCountFetchedFromRemote(int ratingCount);

	public abstract void ratingCountFetchFailedFromRemote();

}
