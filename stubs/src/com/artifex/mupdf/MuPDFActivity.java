// Stand-in for the PDF viewer: it shows the name of the file given as data and renders no page.
// Started with the signBitmap extra, a tap places the signature on page 1 at the tapped point
// and returns 2 (signature placed); back returns 3 (cancelled).
package com.artifex.mupdf;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import com.artifex.mupdf.viafirma.PagePositions;

public class MuPDFActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView name = new TextView(this);
		name.setText(getIntent().getData().getLastPathSegment());
		setContentView(name);

		final byte[] signBitmap = getIntent().getByteArrayExtra("signBitmap");
		if (signBitmap != null) {
			name.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						BitmapFactory.Options size = new BitmapFactory.Options();
						size.inJustDecodeBounds = true;
						BitmapFactory.decodeByteArray(signBitmap, 0, signBitmap.length, size);
						if (PageView.getPagePositions() == null) {
							PageView.setPagePositions(new ArrayList<PagePositions>());
						}
						PageView.getPagePositions().add(new PagePositions(1, event.getX(), event.getY(), size.outWidth, size.outHeight));
						setResult(2);
						finish();
					}
					return true;
				}
			});
		}
	}

	@Override
	public void onBackPressed() {
		setResult(3);
		finish();
	}
}
