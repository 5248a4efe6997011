// Stand-in for the PDF viewer's signature placement: page, position and size of one signature.
package com.artifex.mupdf.viafirma;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PagePositions {

	private final int page;
	private final float x;
	private final float y;
	private final int width;
	private final int height;

	public PagePositions(int page, float x, float y, int width, int height) {
		this.page = page;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	/** The positions as a JSON array text. */
	public static String toJSONArray(List<PagePositions> positions) {
		JSONArray array = new JSONArray();
		try {
			for (PagePositions p : positions) {
				array.put(new JSONObject().put("page", p.page).put("x", p.x).put("y", p.y)
						.put("width", p.width).put("height", p.height));
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return array.toString();
	}
}
