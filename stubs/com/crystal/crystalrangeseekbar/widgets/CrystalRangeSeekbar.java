// Stand-in for CrystalRangeSeekbar (com.crystal:crystalrangeseekbar, not served on Maven Central):
// a two-thumb range bar. The selected range is reported to the change listener when it is
// registered, on apply() and while a thumb is dragged. As in the library, start values and limits
// take effect on apply(); the selection is read within the current limits.
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;

public class CrystalRangeSeekbar extends View {

    private static final int LONG = 0, DOUBLE = 1, INTEGER = 2, FLOAT = 3, SHORT = 4, BYTE = 5;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float minValue = 0, maxValue = 100, selectedMin = 0, selectedMax = 100, minStart = 0, maxStart = 100, cornerRadius;
    private int dataType = INTEGER;
    private boolean draggingMin;
    private OnRangeSeekbarChangeListener listener;

    public CrystalRangeSeekbar(Context context) {
        super(context);
    }

    /**
     * The library's own XML attributes, such as limits, start values and colours, are not read
     * from attrs here, unlike the library, which applies them; only the setters set values.
     */
    public CrystalRangeSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CrystalRangeSeekbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CrystalRangeSeekbar setCornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
        return this;
    }

    public CrystalRangeSeekbar setMinValue(float minValue) {
        this.minValue = minValue;
        return this;
    }

    public CrystalRangeSeekbar setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        return this;
    }

    public CrystalRangeSeekbar setMinStartValue(float minStartValue) {
        minStart = minStartValue;
        return this;
    }

    public CrystalRangeSeekbar setMaxStartValue(float maxStartValue) {
        maxStart = maxStartValue;
        return this;
    }

    public CrystalRangeSeekbar setDataType(int dataType) {
        this.dataType = dataType;
        return this;
    }

    /** Selects the start values, clamped into [min value, max value], then reports them and redraws. */
    public void apply() {
        selectedMin = Math.max(minValue, Math.min(minStart, maxValue));
        selectedMax = Math.max(selectedMin, Math.min(maxStart, maxValue));
        notifyListener();
        invalidate();
    }

    public void setOnRangeSeekbarChangeListener(OnRangeSeekbarChangeListener listener) {
        this.listener = listener;
        notifyListener();
    }

    public Number getSelectedMinValue() {
        return asDataType(Math.max(minValue, Math.min(selectedMin, maxValue)));
    }

    public Number getSelectedMaxValue() {
        return asDataType(Math.max(minValue, Math.min(selectedMax, maxValue)));
    }

    private Number asDataType(float value) {
        switch (dataType) {
            case LONG: return (long) value;
            case DOUBLE: return (double) value;
            case FLOAT: return value;
            case SHORT: return (short) value;
            case BYTE: return (byte) value;
            default: return (int) value;
        }
    }

    private void notifyListener() {
        if (listener != null) {
            listener.valueChanged(getSelectedMinValue(), getSelectedMaxValue());
        }
    }

    private float thumbRadius() {
        return getHeight() / 2f;
    }

    private float toX(float value) {
        float span = maxValue - minValue;
        float fraction = span > 0 ? (value - minValue) / span : 0;
        return thumbRadius() + fraction * (getWidth() - 2 * thumbRadius());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (32 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = thumbRadius(), cy = getHeight() / 2f, left = toX(selectedMin), right = toX(selectedMax);
        // Fixed grey colours are used, unlike the library, whose bar and thumb colours can be set.
        paint.setColor(Color.LTGRAY);
        canvas.drawRoundRect(new RectF(r, cy - r / 4, getWidth() - r, cy + r / 4), cornerRadius, cornerRadius, paint);
        paint.setColor(isEnabled() ? Color.DKGRAY : Color.GRAY);
        canvas.drawRect(left, cy - r / 4, right, cy + r / 4, paint);
        canvas.drawCircle(left, cy, r, paint);
        canvas.drawCircle(right, cy, r, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getWidth() <= 2 * thumbRadius()) {
            return false;
        }
        float fraction = (event.getX() - thumbRadius()) / (getWidth() - 2 * thumbRadius());
        float value = minValue + Math.max(0, Math.min(1, fraction)) * (maxValue - minValue);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            draggingMin = Math.abs(value - selectedMin) < Math.abs(value - selectedMax)
                    || (value < selectedMin);
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (draggingMin) {
            selectedMin = Math.min(value, selectedMax);
        } else {
            selectedMax = Math.max(value, selectedMin);
        }
        notifyListener();
        invalidate();
        return true;
    }
}
