// Stand-in for the S Pen SDK's canvas (a device SDK): it draws nothing, hands its touches to the
// listener (stylus to onTouchPen, the rest to onTouchFinger) and gives a blank bitmap of its size.
package com.samsung.spensdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import com.samsung.spen.settings.SettingStrokeInfo;
import com.samsung.spensdk.applistener.SPenTouchListener;

public class SCanvasView extends View {

	private SPenTouchListener listener;
	private SettingStrokeInfo strokeInfo = new SettingStrokeInfo(0, 10, Color.BLACK);

	public SCanvasView(Context context) {
		super(context);
	}

	public void setSPenTouchListener(SPenTouchListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Eraser and pen-button callbacks never fire here, though the SDK sends them.
		if (listener != null) {
			if (event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS) {
				listener.onTouchPen(this, event);
			} else {
				listener.onTouchFinger(this, event);
			}
		}
		return true;
	}

	public SettingStrokeInfo getSettingStrokeInfo() {
		return strokeInfo;
	}

	public void setSettingStrokeInfo(int strokeStyle, float strokeWidth, int strokeColor) {
		strokeInfo = new SettingStrokeInfo(strokeStyle, strokeWidth, strokeColor);
	}

	/**
	 * Empty body: the SDK's version erases the drawn strokes.
	 */
	public void clearSCanvasView() {
	}

	public Bitmap getCanvasBitmap(boolean onlyForeground) {
		return Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
	}

	public boolean closeSCanvasView() {
		return true;
	}
}
