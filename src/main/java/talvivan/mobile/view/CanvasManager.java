/*
 * Single shared front for a signature pad that picks a backend by device model. It uses a Samsung
 * S Pen SCanvasView, whose touches this class logs itself, or a SignCanvasView that logs its own.
 * Every method after init checks the device again and uses the view init built, so init must come
 * first. Samples become "time, x, y, pressure" lines while the pressure range is tracked. Callers
 * then read these along with the bitmap, and call release.
 */
package talvivan.mobile.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.samsung.spen.settings.SettingStrokeInfo;
import com.samsung.spensdk.SCanvasView;
import com.samsung.spensdk.applistener.SPenTouchListener;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

public class CanvasManager {

    /**
     * Created on the first getInstance call and shared afterwards.
     */
    private static CanvasManager singleton;

    /**
     * Backend used when isCompatibleWithSPen is false; it is static and replaced on each such
     * init.
     */
    private static SignCanvasView drawingView;

    /**
     * Changed only by setColor(PencilColor); the int overload leaves it as it is.
     */
    private static PencilColor currentColor;

    private static PencilStyle currentStyle;

    SCanvasView mSCanvas;

    /**
     * S Pen sample log, one line per sample; it is null until init runs on a compatible device.
     */
    private StringBuilder pointRegister;
    /**
     * Different colors available for the pencil
     */
    public enum PencilColor {

        RED(0xFFE43739),
        BLUE(0xFF009CDE),
        ORANGE(0xFFF6B715),
        GREEN(0xFF61AB35),
        YELLOW(0xFFFEDA00),
        PURPLE(0xFFC717E1);

        int color;


        PencilColor(int color){
            this.color = color;
        }

        public int getColor() {
            return color;
        }

    }

    /**
     * Different stroke sizes available for the pencil
     */
    public enum PencilSize {

        SIZE_1(3),
        SIZE_2(6),
        SIZE_3(12);

        int strokeWidth;

        PencilSize(int strokeWidth) {
            this.strokeWidth = strokeWidth;
        }

        public int getStrokeWidth() {
            return strokeWidth;
        }
    }


    /**
     * Different styles of the drawing tool
     */
    public enum PencilStyle {
        PENCIL,
        ERASER
    }




    /**
     * These start inverted so the first sample sets both: a pressure of 0.4 makes min and max 0.4.
     * Init resets them.
     */
    private float maxPressure = 0.0f;
    private float minPressure = 1.0f;


    private CanvasManager() {}

    public static CanvasManager getInstance() {
        if (singleton == null) {
            singleton = new CanvasManager();
        }
        return singleton;
    }

    /**
     * On S Pen devices each call starts a fresh register, time origin, pressure range and canvas.
     * Otherwise SignCanvasView gets paramsDigitalized, which may set the stroke color.
     */
    public void init(Context context, Map<String, Object> paramsDigitalized) {
        if(isCompatibleWithSPen()) {
            pointRegister = new StringBuilder();
            firstEventTime = SystemClock.uptimeMillis();
            maxPressure = 0.0f;
            minPressure = 1.0f;
            mSCanvas = new SCanvasView(context);
            // Pen and finger touches are logged; eraser and button events are not. Returning false
            // leaves each event unconsumed.
            mSCanvas.setSPenTouchListener(new SPenTouchListener() {
                @Override
                public boolean onTouchPenEraser(View v, MotionEvent event) {
                    return false;
                }

                @Override
                public boolean onTouchPen(View v, MotionEvent event) {
                    registerBiometricalData(event);
                    return false;
                }

                @Override
                public boolean onTouchFinger(View v, MotionEvent event) {
                    registerBiometricalData(event);
                    return false;
                }

                @Override
                public void onTouchButtonUp(View v, MotionEvent event) {

                }

                @Override
                public void onTouchButtonDown(View v, MotionEvent event) {

                }
            });

        } else {
            drawingView = new SignCanvasView(context, paramsDigitalized);
        }
    }

    public View getCanvasView() {
        if(isCompatibleWithSPen()) {
            return mSCanvas;
        } else {
            return drawingView;
        }
    }

    public void setColor(PencilColor color) {
        currentColor = color;
        setColor(color.getColor());
    }

    /**
     * On S Pen the color changes only when the canvas already has stroke settings, and their style
     * and width are kept.
     */
    public void setColor(int color) {
        if(isCompatibleWithSPen()) {
            SettingStrokeInfo strokeInfo = mSCanvas.getSettingStrokeInfo();
            if(strokeInfo != null){
                mSCanvas.setSettingStrokeInfo(strokeInfo.getStrokeStyle(), strokeInfo.getStrokeWidth(), color);
            }
        } else {
            drawingView.setColor(color);
        }
    }

    public void setStyle(PencilStyle style) {
        currentStyle = style;
    }

    /**
     * Same pattern as setColor(int), but only the width changes.
     */
    public void setStrokeWidth(PencilSize size) {
        if(isCompatibleWithSPen()) {
            SettingStrokeInfo strokeInfo = mSCanvas.getSettingStrokeInfo();
            if(strokeInfo != null){
                mSCanvas.setSettingStrokeInfo(strokeInfo.getStrokeStyle(), size.strokeWidth, strokeInfo.getStrokeColor());
            }
        } else {
            drawingView.setStrokeWidth(size.getStrokeWidth());
        }
    }

    /**
     * Clears the drawing only; the point register and pressure range stay as they are.
     */
    public void clearCanvas() {
        if(isCompatibleWithSPen()) {
            mSCanvas.clearSCanvasView();
        } else {
            drawingView.clear();
        }
    }

    /**
     * S Pen values come from registerBiometricalData, where samples at or below 0.001 never lower
     * the minimum; SignCanvasView counts every sample.
     */
    public float getMaxPressure() {
        if(isCompatibleWithSPen()) {
            return maxPressure;
        } else {
            return drawingView.getMaxPressure();
        }
    }

    public float getMinPressure() {
        if(isCompatibleWithSPen()) {
            return minPressure;
        } else {
            return drawingView.getMinPressure();
        }
    }

    public CanvasManager.PencilColor getColor() {
        return currentColor;
    }

    public CanvasManager.PencilStyle getStyle() {
        return currentStyle;
    }

    /**
     * On the other backend this is null until the view has been laid out.
     */
    public Bitmap getBitmap() {
        if(isCompatibleWithSPen()) {
            return mSCanvas.getCanvasBitmap(true);
        } else {
            return drawingView.getmBitmap();
        }
    }

    /**
     * Only the S Pen canvas gets closed, and a failure is logged, not thrown.
     */
    public void release() {
        if(isCompatibleWithSPen()) {
            if (!mSCanvas.closeSCanvasView()) {
                Log.e("[CanvasManager]", "Fail to close SCanvasView");
            }
        }
    }

    /**
     * True for any model starting with GT-N in any case, so "gt-n7100" uppercases to GT-N7100 and
     * matches. Also true for a Samsung GT-N8010; false otherwise.
     */
    public boolean isCompatibleWithSPen() {
        String SAMSUNG = "SAMSUNG";
        String NOTE = "GT-N";
        ArrayList<String> mSPenDevices = new ArrayList<String>();
        mSPenDevices.add("GT-N8010");


        if ( Build.MODEL.toUpperCase(Locale.ENGLISH).startsWith(NOTE) ){
            return true;
        }
        if ( SAMSUNG.equalsIgnoreCase(Build.MANUFACTURER) ) {
            for (String model : mSPenDevices) {
                if( model.equalsIgnoreCase(Build.MODEL) ) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the live builder, so later touch samples still appear in it.
     */
    public StringBuilder getPointRegister() {
        if(isCompatibleWithSPen()) {
            return this.pointRegister;
        } else {
            return drawingView.getPointRegister();
        }
    }

    public void setPointRegister(StringBuilder newPointRegister) {
        if(isCompatibleWithSPen()) {
            this.pointRegister = newPointRegister;
        } else {
            drawingView.setPointRegister(newPointRegister);
        }
    }

    /**
     * Set by init, so logged times are seconds since the pad started, e.g. 12500 ms later becomes
     * 12.500000.
     */
    private long firstEventTime = 0;

    /**
     * Appends the batched historical samples oldest first and then the current one, so lines stay
     * in time order. Each line holds seconds since init, x, y and pressure to six decimals, such
     * as "12.500000, 100.000000, 200.000000, 0.450000".
     */
    public void registerBiometricalData(MotionEvent event) {
        for(int h = 0 ; h < event.getHistorySize() ; h++){
            float x = event.getHistoricalX(h);
            float y = event.getHistoricalY(h);
            float pressure = event.getHistoricalPressure(h);
            // Samples at or below 0.001, such as a lift at 0.0, cannot lower the minimum, but any
            // sample can raise the maximum.
            minPressure = pressure > 0.001 ? Math.min(pressure, minPressure) : minPressure;
            maxPressure = Math.max(pressure, maxPressure);
            float eventTime = (event.getHistoricalEventTime(h) - firstEventTime) / 1000f;
            // Locale.US keeps a dot as the decimal mark so the comma-separated fields stay
            // unambiguous.
            String formatX = String.format(Locale.US, "%f", x);
            String formatY = String.format(Locale.US, "%f", y);
            String formatSize = String.format(Locale.US, "%f", pressure);
            String formatEventTime = String.format(Locale.US, "%f", eventTime);
            this.pointRegister.append(formatEventTime + ", " + formatX + ", " + formatY + ", " + formatSize+"\n");
        }
        float x = event.getX();
        float y = event.getY();
        float pressure = event.getPressure();
        minPressure = pressure > 0.001 ? Math.min(pressure, minPressure) : minPressure;
        maxPressure = Math.max(pressure, maxPressure);
        float eventTime = (event.getEventTime() - firstEventTime) / 1000f;
        String formatX = String.format(Locale.US, "%f", x);
        String formatY = String.format(Locale.US, "%f", y);
        String formatSize = String.format(Locale.US, "%f", pressure);
        String formatEventTime = String.format(Locale.US, "%f", eventTime);
        this.pointRegister.append(formatEventTime + ", " + formatX + ", " + formatY + ", " + formatSize+"\n");
    }
}
