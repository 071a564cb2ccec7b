/*
 * Gives a context whose resources resolve in the given language by setting only the locale on a
 * configuration copy.
 */
package com.dravirex.engine.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Wraps a context so its resources use the given language code.
 */
public class DravirexEngineContextWrapper extends ContextWrapper {

	public DravirexEngineContextWrapper(Context base) {
		super(base);
	}

	public static ContextWrapper wrap(Context context, String language) {
		Locale locale = new Locale(language);
		// Copying leaves the original context's configuration unchanged.
		Configuration config = new Configuration(context.getResources().getConfiguration());
		config.setLocale(locale);
		return new DravirexEngineContextWrapper(context.createConfigurationContext(config));
	}
}
