/*
 * Stand-in for the page-curl view (an OpenGL renderer, not served). It is a plain View that draws
 * the current page, or two facing pages, with a Canvas. It takes every touch of a gesture, and a
 * horizontal swipe turns the page without the curl animation; for a short time after a touch ends
 * the page settles, as the animation would, and a touch that starts then is not taken.
 */
package com.gt3.gtphotoalbums3d;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class CurlView extends View implements View.OnTouchListener {

    public static final int SHOW_ONE_PAGE = 1;
    public static final int SHOW_TWO_PAGES = 2;

    public interface PageProvider {
        int getPageCount();

        void updatePage(CurlPage page, int width, int height, int index, boolean bothSides);
    }

    public interface SizeChangedObserver {
        void onSizeChanged(int width, int height);
    }

    private int viewMode = SHOW_ONE_PAGE;
    private final RectF margins = new RectF();
    private boolean allowLastPageCurl;
    private PageProvider pageProvider;
    private SizeChangedObserver sizeChangedObserver;
    private int currentIndex;
    private final int touchSlop;
    private float downX;
    private boolean swiping;
    /** Whether the current gesture is taken, and when the page has settled after the last one. */
    private boolean taken;
    private long settledAt;
    private static final long SETTLE_MILLIS = 300;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public CurlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;
        invalidate();
    }

    /** Margins as fractions of the view's width and height. */
    public void setMargins(float left, float top, float right, float bottom) {
        margins.set(left, top, right, bottom);
        invalidate();
    }

    public void setAllowLastPageCurl(boolean allowLastPageCurl) {
        this.allowLastPageCurl = allowLastPageCurl;
    }

    public void setPageProvider(PageProvider pageProvider) {
        this.pageProvider = pageProvider;
        invalidate();
    }

    public void setSizeChangedObserver(SizeChangedObserver observer) {
        sizeChangedObserver = observer;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
        invalidate();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void onPause() {
    }

    /**
     * Empty here too, while the library's onResume starts the render thread again.
     */
    public void onResume() {
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (sizeChangedObserver != null) sizeChangedObserver.onSizeChanged(w, h);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (pageProvider == null) return;
        RectF area = new RectF(margins.left * getWidth(), margins.top * getHeight(),
                getWidth() - margins.right * getWidth(), getHeight() - margins.bottom * getHeight());
        if (viewMode == SHOW_TWO_PAGES) {
            float middle = area.centerX();
            drawPage(canvas, new RectF(middle, area.top, area.right, area.bottom), currentIndex, false);
            drawPage(canvas, new RectF(area.left, area.top, middle, area.bottom), currentIndex - 1, true);
        } else {
            drawPage(canvas, area, currentIndex, false);
        }
    }

    /** Draws the page at index into rect: its front, or its back texture mirrored back. */
    private void drawPage(Canvas canvas, RectF rect, int index, boolean back) {
        int width = Math.round(rect.width());
        int height = Math.round(rect.height());
        if (index < 0 || index >= pageProvider.getPageCount() || width <= 0 || height <= 0) return;
        CurlPage page = new CurlPage();
        pageProvider.updatePage(page, width, height, index, viewMode == SHOW_TWO_PAGES);
        paint.setColor(back ? page.colorBack : page.colorFront);
        canvas.drawRect(rect, paint);
        if (back && page.textureBack != null) {
            Matrix mirror = new Matrix();
            mirror.setScale(-1, 1);
            mirror.postTranslate(rect.right, rect.top);
            canvas.drawBitmap(page.textureBack, mirror, paint);
        } else if (!back && page.textureFront != null) {
            canvas.drawBitmap(page.textureFront, null, rect, paint);
        }
    }

    /**
     * Every touch of a gesture is taken (returns true), and a horizontal swipe wider than the touch
     * slop turns the page. After a touch ends the page settles for SETTLE_MILLIS, on the events'
     * own times, as the curl animation would; a touch that starts in that time is not taken.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                swiping = false;
                taken = event.getEventTime() >= settledAt;
                return taken;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getX() - downX) > touchSlop) swiping = true;
                return taken;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!taken) return false;
                taken = false;
                settledAt = event.getEventTime() + SETTLE_MILLIS;
                if (!swiping || event.getActionMasked() == MotionEvent.ACTION_CANCEL) return true;
                int step = viewMode == SHOW_TWO_PAGES ? 2 : 1;
                int last = pageProvider.getPageCount() - (allowLastPageCurl ? 0 : 1);
                int index = currentIndex + (event.getX() < downX ? step : -step);
                if (index >= 0 && index <= last) setCurrentIndex(index);
                return true;
            default:
                return taken;
        }
    }
}
