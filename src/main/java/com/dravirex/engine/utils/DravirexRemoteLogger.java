/*
 * Offers one Log method that takes text and has an empty body.
 */
package com.dravirex.engine.utils;

public class DravirexRemoteLogger {

	public void Log(String text)
	{
	}
	
	
	
}
