package com.dravirex;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

/**
 * Host fix, not app code: Robolectric's own shadow of ZoomButtonsController leaves its zoom
 * controls null, and every osmdroid zoom switches them on or off. Here those calls do nothing.
 */
@Implements(ZoomButtonsController.class)
public class ShadowZoomButtonsControllerNoOp extends ShadowZoomButtonsController {

	/**
	 * These bodies are empty on purpose, because the base shadow's versions would reach the zoom
	 * controls that it leaves null.
	 */
	@Implementation
	protected void setZoomInEnabled(boolean enabled) {
	}

	@Implementation
	protected void setZoomOutEnabled(boolean enabled) {
	}

	@Implementation
	protected void setVisible(boolean visible) {
	}
}
