package com.garlabex.map;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

/**
 * The host's ZoomButtonsController is left half-built by Robolectric, so osmdroid's MapView calls
 * on it would fail; here they do nothing.
 */
@Implements(ZoomButtonsController.class)
public class ZoomButtonsControllerShadow extends ShadowZoomButtonsController {
	@Implementation protected void setZoomInEnabled(boolean enabled) {}
	@Implementation protected void setZoomOutEnabled(boolean enabled) {}
	@Implementation protected void setZoomSpeed(long speed) {}
	@Implementation protected void setAutoDismissed(boolean autoDismiss) {}
	@Implementation protected void setVisible(boolean visible) {}
	@Implementation protected boolean isVisible() { return false; }
	@Implementation protected boolean onTouch(View v, MotionEvent event) { return false; }
}
