/*
 * Linear layout that paints a scrim drawable over the system-window inset strips at its edges,
 * above its children. Its drawable is read from the same styleable as ScrimInsetsFrameLayout.
 * fitSystemWindows stores the insets and enables drawing only when a drawable is present. Each
 * draw then fills the top, bottom, left and right strips with that drawable.
 */
package com.mivorio.dev241078.app226377;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import android.support.v4.view.ViewCompat;
import unnamed.ResourceIds;

public class ScrimInsetsLinearLayout extends LinearLayout {

    /**
     * One Rect reused for all four strips, so drawing allocates nothing.
     */
    private Rect scrimBounds=new Rect();
    private Drawable scrim;
    /**
     * Stays null until fitSystemWindows delivers insets, and draw does nothing until then.
     */
    private Rect systemInsets;
    private LinearLayoutInsetsCallback insetsCallback;

    public static interface LinearLayoutInsetsCallback {

    };

    public void setOnInsetsCallback(LinearLayoutInsetsCallback insetsCallback) {
        this.insetsCallback=insetsCallback;
    }

    public ScrimInsetsLinearLayout(final Context context){
        super(context);
        this.readAttributes(context, null,0);
    }

    public ScrimInsetsLinearLayout(final Context context, final AttributeSet attrs){
        super(context,attrs);
        this.readAttributes(context,attrs, 0);
    }

    public ScrimInsetsLinearLayout(final Context context, final AttributeSet attrs, final int defStyle){
        super(context, attrs, defStyle);
        this.readAttributes(context, attrs, defStyle);
    }

    /**
     * Takes the drawable at index 0, which is null when the attribute is absent. Disabling drawing
     * here keeps draw from running before any insets are known.
     */
    private void readAttributes(final Context context, final AttributeSet attrs, final int defStyle){
        final TypedArray attributes=context.obtainStyledAttributes(attrs, ResourceIds.Styleable.ScrimInsetsFrameLayout,defStyle,0);
        if(null!=attributes){
            this.scrim=attributes.getDrawable(0);
            attributes.recycle();
            this.setWillNotDraw(true);
        }
    }

    @Override
    public void draw(Canvas canvas){

        // Children are drawn first, so the strips land on top of them.
        super.draw(canvas);

        final int width= this.getWidth();
        final int height = this.getHeight();

        if ((null != systemInsets) && (null != scrim)) {
            final int restoreToCount = canvas.save();
            // Shifting by the scroll offset pins the strips to the visible edges; restoreToCount
            // removes the shift afterwards.
            canvas.translate(this.getScrollX(),this.getScrollY());

            // The top and bottom strips cover the full width, and the side strips span only
            // between them, so no area is painted twice. Example: width 720, height 1280, insets
            // top 48, bottom 96, left 0 and right 0 give top (0,0,720,48) and bottom
            // (0,1184,720,1280), and both side strips are empty.
            scrimBounds.set(0, 0, width, systemInsets.top);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            scrimBounds.set(0, (height - systemInsets.bottom), width, height);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            scrimBounds.set(0, systemInsets.top, systemInsets.left, (height - systemInsets.bottom));
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            scrimBounds.set((width - systemInsets.right), systemInsets.top, width, (height - systemInsets.bottom));
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            canvas.restoreToCount(restoreToCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets){
        // Stores a copy rather than the caller's Rect. Without a super call the default padding is
        // not applied, and returning true consumes the insets.
        this.systemInsets=new Rect(insets);
        // Drawing is enabled only when a drawable exists, and a redraw is posted for the next
        // animation frame.
        this.setWillNotDraw(null==scrim);
        ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow(){
        super.onAttachedToWindow();
        if (null!=scrim){
            // Connects the drawable so its invalidations redraw this view; onDetachedFromWindow
            // disconnects it.
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow(){
        super.onDetachedFromWindow();
        if (null!=scrim){
            scrim.setCallback(null);
        }
    }
}
