// Stands in for QuickScroll (com.andraskindler.quickscroll), a fast-scroll view for lists; written from its callers.
package com.andraskindler.quickscroll;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Laid over a list: a thin bar along its right edge shows where the list stands. Touching or
 * dragging along the right edge scrolls the list to the matching entry, while a popup in the
 * middle shows the entry's indicator (for example its first letter). Touches elsewhere pass on to
 * the views below.
 */
public class QuickScroll extends View {

    public static final int BLUE_LIGHT = 0xFF33B5E5;
    public static final int BLUE_LIGHT_SEMITRANSPARENT = 0x8033B5E5;

    private static final int BAR_WIDTH_DP = 4;
    private static final int HANDLE_HEIGHT_DP = 48;
    private static final int TOUCH_WIDTH_DP = 30;
    private static final int TEXT_SIZE_SP = 40;

    private final float density;
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint popupPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private ListView list;
    private Scrollable scrollable;
    private int fixedSize = 1;
    private boolean dragging;
    private String indicator;

    public QuickScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        barPaint.setColor(Color.LTGRAY);
        borderPaint.setStyle(Paint.Style.STROKE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        setPopupColor(BLUE_LIGHT, BLUE_LIGHT_SEMITRANSPARENT, 1, Color.WHITE, 1);
    }

    /**
     * Binds the view to its list; scrollable (mostly the list's adapter) gives the indicators.
     * Only the plain kind of indicator (type and style 0) is drawn.
     */
    public void init(int type, ListView list, Scrollable scrollable, int style) {
        this.list = list;
        this.scrollable = scrollable;
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                invalidate();
            }
        });
    }

    /**
     * The popup is as wide as this many characters of the indicator.
     */
    public void setFixedSize(int characters) {
        this.fixedSize = characters;
        invalidate();
    }

    /**
     * Colours of the popup and its border, the border width in dp, the text colour, and a factor on
     * the popup's text size.
     */
    public void setPopupColor(int backgroundColor, int borderColor, int borderWidthDp, int textColor, float textScale) {
        popupPaint.setColor(backgroundColor);
        handlePaint.setColor(backgroundColor);
        borderPaint.setColor(borderColor);
        borderPaint.setStrokeWidth(borderWidthDp * density);
        textPaint.setColor(textColor);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP, getResources().getDisplayMetrics()) * textScale);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (list == null || scrollable == null || list.getCount() == 0) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (event.getX() < getWidth() - TOUCH_WIDTH_DP * density) {
                    return false;
                }
                dragging = true;
                scrollTo(event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    scrollTo(event.getY());
                }
                return dragging;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                indicator = null;
                invalidate();
                return true;
            default:
                return dragging;
        }
    }

    private void scrollTo(float y) {
        int count = list.getCount();
        int position = (int) (y / Math.max(1, getHeight()) * count);
        position = Math.max(0, Math.min(count - 1, position));
        list.setSelection(scrollable.getScrollPosition(position, 0));
        indicator = scrollable.getIndicatorForPosition(position, 0);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (list == null) {
            return;
        }
        int count = list.getCount();
        int visible = list.getChildCount();
        if (count == 0 || visible >= count) {
            // everything fits: nothing to scroll
            return;
        }
        float barWidth = BAR_WIDTH_DP * density;
        float right = getWidth();
        canvas.drawRect(right - barWidth, 0, right, getHeight(), barPaint);

        float handleHeight = Math.min(HANDLE_HEIGHT_DP * density, getHeight());
        float fraction = (float) list.getFirstVisiblePosition() / (count - visible);
        float top = Math.min(1f, fraction) * (getHeight() - handleHeight);
        canvas.drawRect(right - barWidth, top, right, top + handleHeight, handlePaint);

        if (dragging && indicator != null) {
            drawPopup(canvas);
        }
    }

    private void drawPopup(Canvas canvas) {
        StringBuilder widest = new StringBuilder();
        for (int i = 0; i < Math.max(fixedSize, indicator.length()); i++) {
            widest.append('W');
        }
        Rect textBounds = new Rect();
        textPaint.getTextBounds(widest.toString(), 0, widest.length(), textBounds);
        float padding = textPaint.getTextSize() / 2;
        float width = textBounds.width() + 2 * padding;
        float height = textPaint.getTextSize() + 2 * padding;
        float left = (getWidth() - width) / 2;
        float top = (getHeight() - height) / 2;
        RectF popup = new RectF(left, top, left + width, top + height);
        float corner = 4 * density;
        canvas.drawRoundRect(popup, corner, corner, popupPaint);
        canvas.drawRoundRect(popup, corner, corner, borderPaint);
        float baseline = popup.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(indicator, popup.centerX(), baseline, textPaint);
    }
}
