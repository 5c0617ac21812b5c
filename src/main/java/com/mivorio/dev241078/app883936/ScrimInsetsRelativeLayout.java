/*
 * Relative layout that paints a scrim drawable over the system-window inset strips, on top of its
 * children. Construction reads the drawable from index 0 of the ScrimInsetsFrameLayout styleable.
 * fitSystemWindows saves a copy of the insets, enables drawing when a drawable exists and
 * schedules a redraw on the next animation frame. draw then covers the four edge strips. The
 * drawable's callback is tied to window attachment.
 */
package com.mivorio.dev241078.app883936;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {

    private Drawable scrimDrawable;
    private Rect insets;
    private Rect tmpRect = new Rect();
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDrawable(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDrawable(context, attrs, defStyle);
    }

    private void initDrawable(Context context, AttributeSet attrs, int defStyle) {
        // Reads the shared ScrimInsetsFrameLayout attributes with defStyle and recycles the array
        // after taking the drawable.
        final TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (ta == null) {
            return;
        }
        scrimDrawable = ta.getDrawable(0);
        ta.recycle();
        // No scrim is drawn until fitSystemWindows supplies insets and clears this flag.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        // Nothing is painted until insets exist. For example, a bottom inset of 0 gives an empty
        // bottom strip (0,height,width,height).
        if (insets != null && scrimDrawable != null) {
            int sc = canvas.save();
            // Follows the scroll offset so strips stay fixed to the view's visible edges. The
            // saved count restores the canvas afterwards.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            tmpRect.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(tmpRect);
            scrimDrawable.draw(canvas);
            // Bottom
            tmpRect.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(tmpRect);
            scrimDrawable.draw(canvas);
            // Left
            tmpRect.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(tmpRect);
            scrimDrawable.draw(canvas);
            // Right
            tmpRect.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(tmpRect);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copies the insets rather than keeping the caller's Rect.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        ViewCompat.postInvalidateOnAnimation(this);

        // With super not called, no padding is applied for the insets, and returning true reports
        // them as handled.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // Lets the drawable invalidate this view. The link is dropped on detach.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public static interface OnInsetsCallback {
    }

}
