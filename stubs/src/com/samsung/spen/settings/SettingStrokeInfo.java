// Stand-in for the S Pen SDK's stroke settings.
package com.samsung.spen.settings;

public class SettingStrokeInfo {

	private final int strokeStyle;
	private final float strokeWidth;
	private final int strokeColor;

	public SettingStrokeInfo(int strokeStyle, float strokeWidth, int strokeColor) {
		this.strokeStyle = strokeStyle;
		this.strokeWidth = strokeWidth;
		this.strokeColor = strokeColor;
	}

	public int getStrokeStyle() {
		return strokeStyle;
	}

	public float getStrokeWidth() {
		return strokeWidth;
	}

	public int getStrokeColor() {
		return strokeColor;
	}
}
