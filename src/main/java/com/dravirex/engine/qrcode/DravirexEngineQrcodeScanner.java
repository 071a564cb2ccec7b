/*
 * Scans barcodes with the camera. onResume opens the camera and onPause releases it. The preview
 * starts only once both the camera and the surface exist, whichever comes last, and surfaceReady
 * records the surface side. Each preview frame reaches onPreviewFrame and is decoded with the
 * reader set up in onCreate. The first frame that decodes returns its text and format and ends the
 * activity.
 */
package com.dravirex.engine.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dravirex.engine.utils.Log;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * Scans a barcode with the camera, following the scanner intent protocol: "SCAN_MODE" in
 * ("QR_CODE_MODE" limits it to QR codes), RESULT_OK with "SCAN_RESULT" and "SCAN_RESULT_FORMAT"
 * out. Each camera preview frame is decoded until one holds a code.
 */
public class DravirexEngineQrcodeScanner extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private Camera camera;
	private SurfaceView surface;
	private boolean surfaceReady = false;
	private final MultiFormatReader reader = new MultiFormatReader();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		// Any other mode, or none, leaves the hints empty, so the reader tries every format it
		// supports.
		if ("QR_CODE_MODE".equals(getIntent().getStringExtra("SCAN_MODE"))) {
			hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
		}
		reader.setHints(hints);
		surface = new SurfaceView(this);
		surface.getHolder().addCallback(this);
		setContentView(surface);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Camera.open() gives null when there is no back-facing camera and throws when the
			// camera is busy or unavailable; both cases end the scan as cancelled.
			camera = Camera.open();
		} catch (RuntimeException e) {
			camera = null;
		}
		if (camera == null) {
			// no usable camera: nothing scanned
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		// After a resume the surface may still exist, and surfaceCreated then does not fire again,
		// so the preview starts here; otherwise surfaceCreated starts it.
		if (surfaceReady) {
			startPreview(surface.getHolder());
		}
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			// The frame callback is cleared before release so that no frame reaches onPreviewFrame
			// with a released camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	private void startPreview(SurfaceHolder holder) {
		try {
			camera.setPreviewDisplay(holder);
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (Exception e) {
			// A failure is only logged; the activity stays open with no preview and no result.
			Log.e("top21", "(DravirexEngineQrcodeScanner) preview failed: " + e);
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
		if (camera != null) {
			startPreview(holder);
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady = false;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		// The frame size is read from the camera each time, and decode assumes the data matches
		// it.
		Camera.Size size = cam.getParameters().getPreviewSize();
		Result result = decode(data, size.width, size.height);
		if (result != null) {
			Intent intent = new Intent();
			intent.putExtra("SCAN_RESULT", result.getText());
			intent.putExtra("SCAN_RESULT_FORMAT", result.getBarcodeFormat().toString());
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	/**
	 * Decodes the luminance (Y) plane that leads a preview frame in the default NV21 format;
	 * null when the frame holds no readable code.
	 */
	Result decode(byte[] data, int width, int height) {
		try {
			// The crop rectangle covers the whole frame, and false keeps the image unmirrored.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
			return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			return null;
		} finally {
			// The reader is reset after every attempt, hit or miss; decodeWithState keeps the
			// hints from onCreate.
			reader.reset();
		}
	}
}
