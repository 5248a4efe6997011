// Stand-in for the PDF viewer's page view: holds the signature positions placed on the document.
package com.artifex.mupdf;

import java.util.List;

import com.artifex.mupdf.viafirma.PagePositions;

public class PageView {

	private static List<PagePositions> pagePositions;

	public static List<PagePositions> getPagePositions() {
		return pagePositions;
	}

	public static void setPagePositions(List<PagePositions> positions) {
		pagePositions = positions;
	}
}
