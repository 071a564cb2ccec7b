/*
 * Carries one progress update as public mutable fields: message text, percentage and a boolean
 * flag.
 */
package com.dravirex.engine.database;

public class DravirexEngineUpdateBean {

	public String text;
	public int value;
	public boolean intermediate;

}
