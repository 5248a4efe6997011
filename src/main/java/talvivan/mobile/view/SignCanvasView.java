/*
 * Android view that draws a finger or stylus signature and logs every touch sample. A stroke grows
 * in a Path while the finger moves. onDraw paints the Path over an offscreen bitmap, and the
 * stroke is baked into that bitmap on lift. The bitmap is made in onSizeChanged, so drawing and
 * clearing need a laid-out view. Each sample, history included, is appended as a "time, x, y,
 * pressure" line and widens the pressure range.
 */
package talvivan.mobile.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;
import java.util.Map;

import talvivan.mobile.util.StringUtils;

public class SignCanvasView extends View {

    /**
     * Holds finished strokes; every size change replaces it with a blank bitmap, losing earlier
     * strokes.
     */
    private Bitmap mBitmap;
    private Canvas mCanvas;
    /**
     * Stroke in progress; it is reset on touch start and once baked into mBitmap.
     */
    private Path mPath;
    private Paint mBitmapPaint;
    private Paint mPaint;
    private StringBuilder pointRegister;
    /**
     * These start inverted so the first sample sets both; unlike CanvasManager's S Pen path, zero
     * pressures also lower the minimum.
     */
    private float maxPressure = 0.0f;
    private float minPressure = 1.0f;

    private long t0;

    public SignCanvasView(Context c) {
        super(c);
        pointRegister = new StringBuilder();
        mPath = new Path();
        mBitmapPaint = new Paint(Paint.DITHER_FLAG);
        initPathPaint(null);
        t0 = System.currentTimeMillis();
        firstEventTime = SystemClock.uptimeMillis();
    }

    public SignCanvasView(Context c, Map<String, Object> paramsDigitalized) {
        super(c);
        pointRegister = new StringBuilder();
        mPath = new Path();
        mBitmapPaint = new Paint(Paint.DITHER_FLAG);
        initPathPaint(paramsDigitalized);
        t0 = System.currentTimeMillis();
        // Makes logged times relative to construction. The field initializer below runs before
        // this body, so this value is kept.
        firstEventTime = SystemClock.uptimeMillis();
    }

    /**
     * Color comes from the string entries signred, signgreen and signblue, each a 0 to 1 fraction
     * scaled to 0 to 255, so "0.5" gives round(127.5) = 128. Black stays unless all three are
     * non-empty; non-numeric text throws NumberFormatException.
     */
    private void initPathPaint(Map<String, Object> paramsDigitalized) {
        int colorStroke = Color.BLACK;
        // Check for custom paint color of the stroke
        if (paramsDigitalized != null &&
                StringUtils.isNotEmpty((String) paramsDigitalized.get("signred")) &&
                StringUtils.isNotEmpty((String) paramsDigitalized.get("signgreen")) &&
                StringUtils.isNotEmpty((String) paramsDigitalized.get("signblue"))) {
            int redStroke = Math.round(Float.valueOf((String) paramsDigitalized.get("signred")) * 255F);
            int greenStroke = Math.round(Float.valueOf((String) paramsDigitalized.get("signgreen")) * 255F);
            int blueStroke = Math.round(Float.valueOf((String) paramsDigitalized.get("signblue")) * 255F);
            colorStroke = Color.argb(255, redStroke, greenStroke, blueStroke);
        }
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(colorStroke);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(10);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
        canvas.drawPath(mPath, mPaint);
    }

    /**
     * Moves shorter than 4 px on both axes are dropped, which smooths jitter and keeps the path
     * small.
     */
    private static final float TOUCH_TOLERANCE = 4;

    private float mX, mY;

    private void touch_start(float x, float y) {
        mPath.reset();
        mPath.moveTo(x, y);
        mX = x;
        mY = y;
    }

    private void touch_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            // Curves to the midpoint, using the last kept point as control: last (0,0) and new
            // (10,0) end the curve at (5,0), so segments join smoothly.
            mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
            mX = x;
            mY = y;
        }
    }

    private void touch_up(float x, float y) {

        // With no movement the path would have zero length and draw nothing; a tap at (5,5)
        // instead draws a line to (6,6), a dot.
        if(mX == x && mY == y){
            mX++;
            mY++;
        }
        // Ends at the last kept point, not at the lift point, which only feeds the tap check.
        mPath.lineTo(mX, mY);

        // Bakes the stroke into the bitmap so the path can be reset.
        mCanvas.drawPath(mPath, mPaint);
        mPath.reset();
    }

    /**
     * Logged times are seconds since construction, so 2300 ms later logs 2.300000.
     */
    private long firstEventTime = 0;

    /**
     * History is logged and replayed through the same action switch before the current sample, so
     * the path gets every point. getAction keeps pointer index bits, so secondary-pointer actions
     * are only logged.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        for(int h = 0 ; h < event.getHistorySize() ; h++){
            float x = event.getHistoricalX(h);
            float y = event.getHistoricalY(h);
            float pressure = event.getHistoricalPressure(h);
            minPressure = Math.min(pressure, minPressure);
            maxPressure = Math.max(pressure, maxPressure);
            float eventTime = (event.getHistoricalEventTime(h) - firstEventTime) / 1000f;
            String formatX = String.format(Locale.US, "%f", x);
            String formatY = String.format(Locale.US, "%f", y);
            String formatSize = String.format(Locale.US, "%f", pressure);
            String formatEventTime = String.format(Locale.US, "%f", eventTime);
            this.pointRegister.append(formatEventTime + ", " + formatX + ", " + formatY + ", " + formatSize+"\n");
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touch_start(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    touch_move(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    touch_up(x, y);
                    invalidate();
                    break;
            }
        }

        float x = event.getX();
        float y = event.getY();
        float pressure = event.getPressure();
        minPressure = Math.min(pressure, minPressure);
        maxPressure = Math.max(pressure, maxPressure);
        float eventTime = (event.getEventTime() - firstEventTime) / 1000f;
        String formatX = String.format(Locale.US, "%f", x);
        String formatY = String.format(Locale.US, "%f", y);
        String formatSize = String.format(Locale.US, "%f", pressure);
        String formatEventTime = String.format(Locale.US, "%f", eventTime);
        this.pointRegister.append(formatEventTime + ", " + formatX + ", " + formatY + ", " + formatSize+"\n");
        // Draw the last point
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touch_start(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                touch_move(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                touch_up(x, y);
                invalidate();
                break;
        }
        // Consuming every event keeps the MOVE and UP events of a gesture coming.
        return true;
    }

    public StringBuilder getPointRegister() {

        return this.pointRegister;
    }

    public void setPointRegister(StringBuilder pointRegister) {
        this.pointRegister = pointRegister;
    }

    /**
     * Null until the first onSizeChanged.
     */
    public Bitmap getmBitmap() {
        return mBitmap;
    }

    public void setmBitmap(Bitmap mBitmap) {
        this.mBitmap = mBitmap;
    }

    public void setColor(int color) {
        mPaint.setColor(color);
    }

    public void setStrokeWidth(float stroke) {
        mPaint.setStrokeWidth(stroke);
    }

    /**
     * Erases finished strokes only; the point log and pressure range are kept.
     */
    public void clear() {
        mBitmap.eraseColor(Color.TRANSPARENT);
        invalidate();
    }

    public float getMaxPressure() {
        return maxPressure;
    }

    public float getMinPressure() {
        return minPressure;
    }

}
