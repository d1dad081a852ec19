/*
 * Wraps a PopupWindow shown relative to an anchor view; subclasses supply the content view and may
 * override the background, animation, window setup and key handling. The constructor sets up the
 * window in a fixed order (background, animation, size, dismiss callback, initPopup) and installs
 * an empty frame as the window's content. The subclass view is created lazily on first show and
 * placed inside that frame. Every show method ends in showPopup, which runs onBeforeShow, shows
 * the window, then runs onAfterShow and the show listener. Any dismissal runs onDismissed, then
 * the dismiss listener.
 */
package com.quavivex.android.ILYReader.reader.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

public abstract class BasePopup {

    private class PopupHost extends PopupWindow {

        private PopupHost(final Context context) {
            super(context);
        }
    }

    /**
     * Root view of the window; routes key events to the subclass's onKeyEvent first and only falls
     * back to normal dispatch when it returns false.
     */
    private class ContentFrame extends FrameLayout {

        public ContentFrame(final Context context) {
            super(context);
        }

        @Override
        public boolean dispatchKeyEvent(final KeyEvent event) {
            if (onKeyEvent(event)) {
                return true;
            } else {
                return super.dispatchKeyEvent(event);
            }
        }
    }

    public interface ShowListener {

        void onShow();
    }

    private Context context;

    protected View anchorView;

    private View contentView;

    private PopupHost popupWindow;

    private PopupWindow.OnDismissListener dismissListener;

    private ShowListener showListener;

    public BasePopup(final View anchorView) {
        this(anchorView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * The overridable hooks createBackground, getAnimationStyle and initPopup are called from this
     * constructor, so subclass overrides run before the subclass's own field initialisers. A null
     * background or an animation style of 0 leaves the PopupWindow default in place.
     */
    public BasePopup(final View anchorView, final int popupWidth, final int popupHeight) {
        this.anchorView = anchorView;

        context = anchorView.getContext();

        popupWindow = new PopupHost(context);

        final Drawable background = createBackground();
        if (background != null) {
            popupWindow.setBackgroundDrawable(background);
        }
        final int animationStyle = getAnimationStyle();
        if (animationStyle != 0) {
            popupWindow.setAnimationStyle(animationStyle);
        }

        popupWindow.setWidth(popupWidth);
        popupWindow.setHeight(popupHeight);

        // Routing the window's own dismiss callback here makes onDismissed and the listener run
        // however the window closes, not only through dismiss().
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                handleDismissed();
            }
        });

        initPopup(popupWindow);

        // Set last, after initPopup; showPopup casts the window's content view to ViewGroup and
        // relies on it being this frame.
        popupWindow.setContentView(new ContentFrame(getContext()));
    }

    public Context getContext() {
        return context;
    }

    public Resources getResources() {
        return context.getResources();
    }

    public LayoutInflater getLayoutInflater() {
        return LayoutInflater.from(getContext());
    }

    public String getString(final int resId) {
        return context.getResources().getString(resId);
    }

    public String getFormattedString(final int resId, final Object... args) {
        return context.getResources().getString(resId, args);
    }

    public View getAnchorView() {
        return anchorView;
    }

    public View getContentView() {
        return contentView;
    }

    public PopupWindow getPopupWindow() {
        return popupWindow;
    }

    public void setSoftInputMode(final int softInputMode) {
        popupWindow.setSoftInputMode(softInputMode);
    }

    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    public void showAtAnchor() {
        showNearAnchor(0, 0);
    }

    /**
     * Places the popup below the anchor, or above it when the visible display frame has more room
     * above. Example: frame from 0 to 1000, anchor at screen y 700 with height 50 and offsetY 0
     * gives 250 below against 700 above, so it shows above.
     */
    public void showNearAnchor(final int offsetX, final int offsetY) {
        final int[] anchorWinPos = new int[2];
        anchorView.getLocationInWindow(anchorWinPos);

        final int winX = anchorWinPos[0] + offsetX;

        final int winYBelow = anchorWinPos[1] + anchorView.getHeight() + offsetY;

        final int[] anchorScrPos = new int[2];
        anchorView.getLocationOnScreen(anchorScrPos);
        final Rect displayFrame = new Rect();
        anchorView.getWindowVisibleDisplayFrame(displayFrame);
        // Show above the anchor when there is less room below it than above it
        final boolean showAbove = displayFrame.bottom - anchorScrPos[1] - anchorView.getHeight() - offsetY < anchorScrPos[1] - offsetY - displayFrame.top;

        final View rootView = anchorView.getRootView();
        int gravity;
        int winY;
        if (showAbove) {
            gravity = Gravity.BOTTOM | Gravity.LEFT;
            // With BOTTOM gravity, y is measured up from the root's bottom edge, so this puts the
            // popup's bottom at the anchor's top. Because offsetY is added in both branches, a
            // positive offset moves the popup away from the anchor.
            winY = rootView.getHeight() - anchorWinPos[1] + offsetY;
        } else {
            gravity = Gravity.TOP | Gravity.LEFT;
            winY = winYBelow;
        }

        showPopup(rootView, Gravity.DISPLAY_CLIP_VERTICAL | gravity, winX, winY);
    }

    public void show() {
        showPopup(anchorView, 0, 0, 0);
    }

    public void showWithGravity(final int gravity) {
        showPopup(anchorView, gravity, 0, 0);
    }

    public void showWithOffset(final int x, final int y) {
        showPopup(anchorView, 0, x, y);
    }

    public void showWithGravityAndOffset(final int gravity, final int x, final int y) {
        showPopup(anchorView, gravity, x, y);
    }

    /**
     * Does nothing if already showing, so hooks never run twice for one showing. If
     * createContentView returns null, contentView stays null and creation is retried on the next
     * show.
     */
    public void showPopup(final View parent, final int gravity, final int x, final int y) {
        if (isShowing()) {
            return;
        }

        if (contentView == null) {
            contentView = createContentView();
            if (contentView != null) {
                ((ViewGroup) popupWindow.getContentView()).removeAllViews();
                ((ViewGroup) popupWindow.getContentView()).addView(contentView);
            }
        }

        onBeforeShow();

        popupWindow.showAtLocation(parent, gravity, x, y);

        onShown();
    }

    public void dismiss() {
        if (!isShowing()) {
            return;
        }
        popupWindow.dismiss();
    }

    public void setOnDismissListener(final PopupWindow.OnDismissListener listener) {
        dismissListener = listener;
    }

    public void setShowListener(final ShowListener showListener) {
        this.showListener = showListener;
    }

    private void onShown() {
        onAfterShow();
        if (showListener != null) {
            showListener.onShow();
        }
    }

    private void handleDismissed() {
        onDismissed();
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    protected Drawable createBackground() {
        return new ColorDrawable(Color.TRANSPARENT);
    }

    /**
     * Focusability is what lets the window receive key events, which reach onKeyEvent through the
     * content frame.
     */
    protected void initPopup(final PopupWindow popupWindow) {
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
    }

    protected abstract View createContentView();

    protected boolean onKeyEvent(final KeyEvent event) {
        return false;
    }

    protected void onBeforeShow() {
    }

    protected void onDismissed() {
    }

    protected void onAfterShow() {
    }

    protected int getAnimationStyle() {
        return android.R.style.Animation_Toast;
    }
}
