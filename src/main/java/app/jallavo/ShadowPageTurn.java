/*
 * Draws a sliding page turn with a shadow edge: the current page slides sideways while the
 * neighbouring page shows in the strip it leaves, and a 20 px gradient marks the boundary.
 * prepareTurn stores the two page indices that drawPage passes to the PageProvider, and onTurnEnd
 * clears them. startScroll adjusts the end point that the base class gives the scroller.
 */
package app.jallavo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.widget.Scroller;

public class ShadowPageTurn extends ScrollPageAnimation {

	/**
	 * Boxed so they can be cleared; drawPage unboxes them, so prepareTurn must have run since the
	 * last onTurnEnd.
	 */
	private Integer currentIndex;
	private Integer nextIndex;
	/**
	 * Fades from dark at its left edge to transparent, so the shadow falls on the side to its
	 * right.
	 */
	private GradientDrawable shadowDrawable = new GradientDrawable(
			GradientDrawable.Orientation.LEFT_RIGHT, new int[] { 0xA0111111, 0x00111111 });
	private Rect frontClip = new Rect();
	private Rect backClip = new Rect();

	ShadowPageTurn(Context context) {
		super(context);
	}

	@Override
	protected void onTurnEnd(boolean abortedByUser) {
		currentIndex = null;
		nextIndex = null;
	}

	@Override
	protected void onTurnStart(boolean nextPage) {
	}

	@Override
	protected void prepareTurn(boolean paintBack, int leftIndex, int rightIndex, float touchX, float touchY) {
		currentIndex = leftIndex;
		nextIndex = rightIndex;
	}

	@Override
	protected void drawPage(Canvas canvas, boolean visible, boolean nextPage, PageProvider provider) {
		// Drag distance, positive when dragging left; width 1000, start 900 and touch 600 give
		// 300.
		int translationX = (int) (startPoint.x - touchPoint.x);

		if (nextPage) {
			// With 300, the next page shows in 700..1000 and the current page, shifted 300 left,
			// fills 0..700. For a previous page, -300 brings the incoming page in at 0..300 and
			// leaves the current one at 300..1000.
			frontClip.set(translationX, 0, contentWidth, contentHeight);
			backClip.set(contentWidth - translationX, 0, contentWidth, contentHeight);
		} else {
			frontClip.set(-translationX, 0, contentWidth, contentHeight);
			backClip.set(contentWidth + translationX, 0, contentWidth, contentHeight);
		}

		// draw next page
		canvas.save();
		if (!nextPage) {
			// The clip is applied after this translate, so it is measured in the shifted
			// coordinates.
			canvas.translate(-(contentWidth + translationX), 0);
		}
		canvas.clipRect(backClip);
		provider.drawPage(canvas, nextIndex);

		canvas.restore();

		// draw current page
		canvas.save();
		if (nextPage) {
			canvas.translate(-translationX, 0);
		}
		canvas.clipRect(frontClip);
		provider.drawPage(canvas, currentIndex);

		// draw shadow
		canvas.restore();
		canvas.save();
		// The shadow starts where the revealed page begins, at 700 for next and 300 for previous
		// in the example above.
		int localStartX = nextPage ? (contentWidth - translationX) : (-translationX);
		shadowDrawable.setBounds(localStartX, 0, localStartX + 20, contentHeight);
		shadowDrawable.draw(canvas);
		canvas.restore();
		provider.recycle();
	}

	@Override
	protected void startScroll(Scroller scroller, boolean abortTurn, boolean nextPage, PageProvider provider) {
		super.startScroll(scroller, abortTurn, nextPage, provider);
		if (nextPage) {
			if (!abortTurn) {
				// Moves the end 20 px further left, the shadow strip's width, when a forward turn
				// completes or a backward turn is cancelled.
				scroller.setFinalX(scroller.getFinalX() - 20);
			}
		} else if (abortTurn) {
			scroller.setFinalX(scroller.getFinalX() - 20);
		}
	}
}
