/*
 * Immutable holder for one settings row: an int id, its display text and the resource id of its
 * button text, all fixed at construction.
 */
package com.dravirex.engine.settings;

public class DravirexEngineSettingsBean {
	private String text;
	private int id;
	private int buttonTextId;

	public String getText() {
		return text;
	}

	public int getId() {
		return id;
	}

	/**
	 * Returns the stored id, not the button text itself.
	 */
	public int getButtonText() {
		return buttonTextId;
	}

	public DravirexEngineSettingsBean(int id, String text, int buttonTextId) {
		this.text = text;
		this.id = id;
		this.buttonTextId = buttonTextId;
	}

}
