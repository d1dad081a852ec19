/*
 * Draws a page-curl turn on top of ScrollPageAnimation. The page's corner is folded toward the
 * touch point, the mirrored underside of the fold is painted over it, the next page shows through
 * the uncovered corner, and gradient strips shade the edges. prepareTurn picks the curled corner
 * and the page indices. calcPoints turns the current touch into shared PointF fields, and drawPage
 * reads those fields to build clip paths for four drawing passes in fixed order. startScroll gives
 * the scroller the distance from the corrected touch to an end point past an edge.
 */
package app.jallavo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Region;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.widget.Scroller;

public class CurlPageTurn extends ScrollPageAnimation {
    /**
     * Outline of the lifted corner region (A, curve to D, touch, H, curve to E, corner); it clips
     * the folded and back pages and is excluded from the edge shadows.
     */
    private Path pagePath;
    /**
     * Scratch path reused per frame: the underside polygon built in drawFoldedPage, which
     * drawBackPage also uses as its exclusion, and then the two edge-shadow quads in drawShadows.
     */
    private Path foldPath;
    /**
     * 3x3 values in row order; entries 0, 1, 3 and 4 are rewritten each frame with the reflection,
     * the translation entries stay 0 and the last stays 1.
     */
    private float[] matrixValues;
    private Matrix foldMatrix;
    private GradientDrawable frontShadowRight, frontShadowLeft, foldShadowRight;
    private GradientDrawable foldShadowLeft, cornerShadowLeft, cornerShadowRight;
    private GradientDrawable cornerShadowTop, cornerShadowBottom;
    private int[] backColors, cornerColors;

    /**
     * Corner being curled, set only in setCorner; every call there passes false, so cornerX
     * becomes screenWidth, and cornerY becomes 0 or screenHeight.
     */
    private int cornerX = 0;
    private int cornerY = 0;

    /**
     * Per-frame values: mid is the touch-corner midpoint, foldAngle is in degrees, touchDistance
     * is the touch-to-corner length, diagonal is the content diagonal used as the shadow strip
     * length.
     */
    private float midX, midY, foldAngle, touchDistance, diagonal;

    /**
     * Working copy of touchPoint; limitPoint and calcPoints move this copy, not the base class's
     * point.
     */
    private PointF touch = new PointF();
    /**
     * B and F are where the perpendicular bisector of touch and corner meets the corner's
     * horizontal and vertical edges; A and E lie half as far again beyond them; D and H are where
     * touch-B and touch-F meet line A-E; C and G are the midpoints of curves A-B-D and E-F-H.
     */
    private PointF anchorA = new PointF(), controlB = new PointF();
    private PointF vertexC = new PointF(), endD = new PointF();
    private PointF endE = new PointF(), controlF = new PointF();
    private PointF vertexG = new PointF(), endH = new PointF();

    /**
     * bottomFlip pins touch y to screenHeight for the whole turn; diagonalCorner is true for the
     * bottom-left or top-right corner and flips shadow directions.
     */
    private boolean bottomFlip, diagonalCorner;
    /**
     * Boxed indices set by prepareTurn and reset to null by onTurnEnd; drawPage unboxes them, so
     * prepareTurn must have run for the current turn.
     */
    private Integer frontPageIndex, backPageIndex;

    // Maximum radius based on the width of the screen.
    private float maxRadius = 0.0f;

    // Use horizontal mode
    private boolean horizontalMode = false;
    // Shadow width in pixels
    private int shadowWidth = 30;

    CurlPageTurn(Context context) {
        super(context);
        bottomFlip = false;
        initDrawables();
        diagonalCorner = false;
        matrixValues = new float[]{0, 0, 0, 0, 0, 0, 0, 0, 1};
        pagePath = new Path();
        foldPath = new Path();
        foldMatrix = new Matrix();
    }

    /**
     * Scrolls from the corrected touch to an end point. Vertically, a non-recover front turn uses
     * dx = -(screenWidth + touch.x): touch (680, 1720) at width 1080 gives dx = -1760, ending at x
     * = -1080. dy moves to cornerY's edge (y = screenHeight, or y = 1 for a top corner).
     */
    @Override
    protected void startScroll(Scroller scroller, boolean recover, boolean goingFront, PageProvider provider) {
        // calcPoints clamps and may pull this copy inward, so the scroll starts from the corrected
        // point rather than raw touchPoint.
        touch.set(touchPoint);
        calcPoints(!goingFront);

        int dx, dy, duration = 250;
        if (recover) {
            if (horizontalMode) {
                dx = goingFront ? (int) (screenWidth - touch.x) : (int) (-touch.x);
                // Horizontal mode doubles the vertical distance, so the end lies as far past the
                // edge as the touch was before it; a top corner aims at y = 0.01.
                dy = (cornerY > 0) ? (int) (2 * (screenHeight - touch.y)) : (int) (2 * (0.01f - touch.y));
            } else {
                if (goingFront) {
                    dx = (int) (screenWidth - touch.x);
                } else {
                    // Ends at x = -screenWidth and takes 500 ms, like the non-recover path,
                    // instead of the default 250.
                    dx = (int) (-touch.x) - screenWidth;
                    duration = 500;
                }
                dy = (cornerY > 0) ? (int) (screenHeight - touch.y) : (int) (1 - touch.y);
            }
            scroller.startScroll((int) touch.x, (int) touch.y, dx, dy, duration);
        } else {
            if (horizontalMode) {
                dx = (!goingFront) ? (int) (screenWidth - touch.x) : (int) (-touch.x);
                dy = (cornerY > 0) ? (int) (2 * (screenHeight - touch.y)) : (int) (2 * (0.01f - touch.y));
            } else {
                dx = goingFront ? -(int) (screenWidth + touch.x) : (int) (screenWidth - touch.x + screenWidth);
                dy = (cornerY > 0) ? (int) (screenHeight - touch.y) : (int) (1 - touch.y);
            }
            scroller.startScroll((int) touch.x, (int) touch.y, dx, dy, 500);
        }
    }

    @Override
    protected void updateDimensions(PageProvider provider) {
        super.updateDimensions(provider);
        // maxRadius starts at 0.0, so this must run before drawing; diagonal covers the page at
        // any rotation and serves as the rotated strips' length.
        diagonal = (float) Math.hypot(contentWidth, contentHeight);
        maxRadius = screenWidth;
    }

    @Override
    protected void onTurnStart(boolean goingFront) {
    }

    @Override
    protected void onTurnEnd(boolean goingFront) {
        // With the indices cleared, drawPage cannot run again until the next prepareTurn.
        frontPageIndex = null;
        backPageIndex = null;
        bottomFlip = false;
    }

    @Override
    protected void setInitialPoint(boolean right) {
        // An automatic turn starts 3/4 or 1/4 across and 7/8 down; for content 1080 x 1920 the
        // right start is (810, 1680).
        if (right) {
            startPoint.x = 3 * (contentWidth / 4);
        } else {
            startPoint.x = contentWidth / 4;
        }
        startPoint.y = 7 * (contentHeight / 8);
        touchPoint.set(startPoint);
    }

    @Override
    protected void prepareTurn(boolean goingFront, int primaryPage, int secondaryPage, float startX, float startY) {
        // A start in the middle third of the height, or any backward turn, becomes a bottom-edge
        // flip. For height 1920, y in (640, 1280) qualifies, and startY is replaced by
        // screenHeight so setCorner picks the bottom corner.
        if ((startY > screenHeight / 3.0f && startY < (screenHeight / 3.0f) * 2) || !goingFront) {
            bottomFlip = true;
            startY = screenHeight;
        }
        frontPageIndex = primaryPage;
        backPageIndex = secondaryPage;
        // With left false, cornerX is screenWidth; startY up to half the height gives cornerY 0,
        // the diagonal top-right corner.
        setCorner(startY, false);
    }

    @Override
    public void dispatchTouchEvent(MotionEvent event, PageProvider provider) {
        // During a bottom flip, every event except ACTION_DOWN is moved onto the bottom edge
        // before the base class sees it.
        if (bottomFlip && event.getAction() != MotionEvent.ACTION_DOWN) {
            event.setLocation(event.getX(), screenHeight);
        }
        super.dispatchTouchEvent(event, provider);
    }

    @Override
    protected void drawPage(Canvas canvas, boolean rightPage, boolean leftPage, PageProvider provider) {
        // Repeats the pin from dispatchTouchEvent, so touchPoint values that did not pass through
        // it also stay on the bottom edge.
        if (bottomFlip) {
            touchPoint.y = screenHeight;
        }
        touch.set(touchPoint);

        int pageToDraw1 = frontPageIndex;
        int pageToDraw2 = backPageIndex;

        // For a right-hand page the roles swap: the back page becomes the static page, and the
        // touch shifts left by a quarter screen width (270 px at width 1080).
        if ((!leftPage)) {
            pageToDraw1 = backPageIndex;
            pageToDraw2 = frontPageIndex;
            // Account for offset.
            touch.x = touch.x - (screenWidth / 4);
        }

        calcPoints(!leftPage);
        // Order matters for the clip: A, curve via B to D, out to the touch, back to H, curve via
        // F to E, then the corner, closing at A.
        pagePath.reset();
        pagePath.moveTo(clampX(anchorA, !leftPage), anchorA.y);
        pagePath.quadTo(controlB.x, controlB.y, endD.x, endD.y);
        pagePath.lineTo(touch.x, touch.y);
        pagePath.lineTo(endH.x, endH.y);
        pagePath.quadTo(controlF.x, controlF.y, endE.x, endE.y);
        pagePath.lineTo(cornerX, cornerY);
        pagePath.close();

        // Passes run in a fixed order. drawBackPage reuses the foldPath built by drawFoldedPage,
        // and drawShadows then overwrites it.
        drawStaticPage(canvas, pageToDraw1, true, provider);
        // Corner (1080, 1920) with B.x 830 and F.y 1420 gives atan2(-250, -500), about -153.4
        // degrees; shadows are rotated by this about A.
        foldAngle = (float) Math.toDegrees(Math.atan2(controlB.x - cornerX, controlF.y - cornerY));
        drawFoldedPage(canvas, pageToDraw1, !leftPage, provider);
        drawBackPage(canvas, pageToDraw2, !leftPage, provider);
        drawShadows(canvas, !leftPage);
    }

    // ----------------------------------------------------------------------
    // --------------------- >>DRAW FUNCTIONS<< -----------------------------
    // ----------------------------------------------------------------------
    private final void drawFoldedPage(Canvas canvas, int index, boolean left, PageProvider provider) {
        // The smaller of half the A-B gap and half the E-F gap, with the int cast truncating the
        // midpoint. A.x 705 and B.x 830 give |767 - 830| = 63; E.y 1170 and F.y 1420 give 125; the
        // reach is 63.
        float shadowReach = Math.min(Math.abs((int) (clampX(anchorA, left) + controlB.x) / 2 - controlB.x), Math.abs((int) (endE.y + controlF.y) / 2 - controlF.y));

        foldPath.reset();
        // Underside polygon G, C, D, touch, H; in horizontal mode with A outside, C is replaced by
        // B shifted through getControlX.
        foldPath.moveTo(vertexG.x, vertexG.y);
        if (isOutside(left) && horizontalMode) {
            foldPath.lineTo(getControlX(controlB, left), controlB.y);
        } else {
            foldPath.lineTo(vertexC.x, vertexC.y);
        }
        foldPath.lineTo(endD.x, endD.y);
        foldPath.lineTo(touch.x, touch.y);
        foldPath.lineTo(endH.x, endH.y);
        foldPath.close();

        int leftShadow, rightShadow;
        GradientDrawable activeShadow;

        if (diagonalCorner) {
            leftShadow = (int) (clampX(anchorA, left) - shadowWidth);
            rightShadow = (int) (clampX(anchorA, left) + shadowReach + 2);
            activeShadow = frontShadowLeft;
        } else {
            leftShadow = (int) (clampX(anchorA, left) - shadowReach - 2);
            rightShadow = (int) (clampX(anchorA, left) + shadowWidth + 2);
            activeShadow = frontShadowRight;
        }

        canvas.save();
        // The intersection limits painting to the part of the lifted corner covered by the
        // underside.
        canvas.clipPath(pagePath);
        canvas.clipPath(foldPath, Region.Op.INTERSECT);
        // (u, v) is the unit vector along the fold from B toward F, and [[1-2v², 2uv], [2uv,
        // 1-2u²]] reflects across a line with that direction. Pre- and post-translating by B moves
        // that line through B, so the page drawn under the matrix appears mirrored across the
        // fold.
        float magnitude = (float) Math.hypot(cornerX - controlB.x, controlF.y - cornerY);
        float directionX = (cornerX - controlB.x) / magnitude;
        float directionY = (controlF.y - cornerY) / magnitude;

        matrixValues[0] = 1 - 2 * directionY * directionY;
        matrixValues[1] = 2 * directionY * directionX;
        matrixValues[3] = matrixValues[1];
        matrixValues[4] = 1 - 2 * directionX * directionX;
        foldMatrix.reset();
        foldMatrix.setValues(matrixValues);
        foldMatrix.preTranslate(-controlB.x, -controlB.y);
        foldMatrix.postTranslate(controlB.x, controlB.y);

        // On a right page in horizontal mode, the mirrored page is also shifted by maxRadius along
        // the touch-to-B direction, with signs set by the touch's side of B.x and F.y.
        if (!left && horizontalMode) {
            float foldDiffX = Math.abs(touch.x - controlB.x);
            float foldDiffY = Math.abs(touch.y - controlB.y);
            float magnitudeToAxis = (float) Math.hypot(foldDiffX, foldDiffY);

            if (touch.x <= controlB.x && touch.y >= controlF.y) {
                foldMatrix.postTranslate(-maxRadius * (foldDiffX / magnitudeToAxis), -maxRadius * (foldDiffY / magnitudeToAxis));
            } else if (touch.x >= controlB.x && touch.y >= controlF.y) {
                foldMatrix.postTranslate(maxRadius * (foldDiffX / magnitudeToAxis), maxRadius * (foldDiffY / magnitudeToAxis));
            } else if (touch.x < controlB.x && touch.y < controlF.y) {
                foldMatrix.postTranslate(-maxRadius * (foldDiffX / magnitudeToAxis), maxRadius * (foldDiffY / magnitudeToAxis));
            } else if (touch.x > controlB.x && touch.y < controlF.y) {
                foldMatrix.postTranslate(maxRadius * (foldDiffX / magnitudeToAxis), -maxRadius * (foldDiffY / magnitudeToAxis));
            }
        }

        int backgroundColor = provider.getPageBackgroundColor();
        // In vertical mode the underside is layered: background fill, mirrored page, then the
        // background again with 0x56 taken from its alpha byte (opaque 0xFF becomes 0xA9), tinting
        // the mirrored content.
        if (!horizontalMode) {
            canvas.drawColor(backgroundColor);
        }
        canvas.save();
        canvas.concat(foldMatrix);
        if (horizontalMode) {
            // Horizontal mode adds a left-right flip about the content centre on top of the
            // reflection.
            canvas.scale(-1, 1, contentCenterX, this.contentCenterY);
        }
        provider.drawPage(canvas, index);
        canvas.restore();
        if (!horizontalMode) {
            canvas.drawColor(backgroundColor - 0x56000000);
        }
        // Rotating about A by foldAngle lays the shadow rectangle, which runs down from A for the
        // diagonal's length, along the fold; the restore undoes both clip and rotation.
        canvas.rotate(foldAngle, clampX(anchorA, left), anchorA.y);
        activeShadow.setBounds(leftShadow, (int) anchorA.y, rightShadow, (int) (anchorA.y + diagonal));
        activeShadow.draw(canvas);
        canvas.restore();
    }

    private final void drawBackPage(Canvas canvas, int index, boolean left, PageProvider provider) {
        GradientDrawable activeShadow;
        GradientDrawable alternateShadow;
        int leftShadow, rightShadow;
        // The width grows with the drag: touch (680, 1720) and corner (1080, 1920) are 447.2
        // apart, giving about 111.8 px.
        float shadow = touchDistance / 4;
        // Vertical mode treats the page as left, so clampX returns A.x and the page is drawn
        // unshifted.
        if (!horizontalMode) {
            left = true;
        }
        if (isOutside(left) && horizontalMode) {
            shadow = shadowWidth;
            activeShadow = frontShadowRight;
            alternateShadow = frontShadowLeft;
        } else {
            activeShadow = foldShadowLeft;
            alternateShadow = foldShadowRight;
        }
        // On a diagonal corner the strip runs outward from A; otherwise it ends at A and uses the
        // alternate drawable.
        if (diagonalCorner) {
            leftShadow = (int) clampX(anchorA, left);
            rightShadow = (int) (clampX(anchorA, left) + shadow);
        } else {
            leftShadow = (int) (clampX(anchorA, left) - shadow);
            rightShadow = (int) clampX(anchorA, left);
            activeShadow = alternateShadow;
        }

        canvas.save();
        canvas.clipPath(pagePath);
        // DIFFERENCE keeps the part of the lifted corner that the underside leaves uncovered,
        // where the next page shows.
        canvas.clipPath(foldPath, Region.Op.DIFFERENCE);
        if (left) {
            provider.drawPage(canvas, index);
        } else {
            canvas.save();
            canvas.translate(-maxRadius, 0);
            provider.drawPage(canvas, index);
            canvas.restore();
        }
        canvas.rotate(foldAngle, clampX(anchorA, left), anchorA.y);
        activeShadow.setBounds(leftShadow, (int) anchorA.y, rightShadow, (int) (diagonal + anchorA.y));
        activeShadow.draw(canvas);
        canvas.restore();
    }

    private final void drawShadows(Canvas canvas, boolean left) {
        float foldOriginX, foldOriginY;
        double actualShadowAngle = Math.PI / 4;
        // The apex angle is 45 degrees minus the touch-B edge angle, with the y difference taken
        // in opposite orders for the two corner types, matching the sign flip in foldOriginY
        // below.
        double currentFoldAngle = Math.atan2(controlB.y - touch.y, touch.x - controlB.x);

        if (diagonalCorner) {
            actualShadowAngle -= currentFoldAngle;
        } else {
            actualShadowAngle -= Math.atan2(touch.y - controlB.y, touch.x - controlB.x);
        }

        double horizontalComponent = Math.cos(actualShadowAngle) * 35.35;
        double verticalComponent = 35.35 * Math.sin(actualShadowAngle);

        // The apex lies 35.35 px from the touch at that angle and is shared by both shadow quads.
        foldOriginX = (float) (touch.x + horizontalComponent);
        if (diagonalCorner) {
            foldOriginY = (float) (touch.y + verticalComponent);
        } else {
            foldOriginY = (float) (touch.y - verticalComponent);
        }
        foldPath.reset();
        // First quad: apex, touch, B, A, clipped to outside pagePath, so the strip darkens only
        // page area beyond the lifted corner along the touch-B edge.
        foldPath.moveTo(foldOriginX, foldOriginY);
        foldPath.lineTo(touch.x, touch.y);
        foldPath.lineTo(controlB.x, controlB.y);
        foldPath.lineTo(clampX(anchorA, left), anchorA.y);
        foldPath.close();
        canvas.save();
        canvas.clipPath(pagePath, Region.Op.DIFFERENCE);
        canvas.clipPath(foldPath, Region.Op.INTERSECT);

        // Right side shadow
        int leftShadow;
        int rightShadow;
        GradientDrawable activeStripShadow;

        // Width 25 * (contentWidth - touch.x) / contentWidth: touch.x 540 of 1080 gives 12 px and
        // touch.x 0 gives 25; a touch past contentWidth gives a negative width.
        float shadowSourceDistance = (contentWidth - touch.x) / contentWidth;
        shadowSourceDistance = 25 * shadowSourceDistance;
        int rightShadowBase = (int) shadowSourceDistance;

        if (diagonalCorner) {
            leftShadow = (int) (controlB.x - 1);
            rightShadow = (int) controlB.x + rightShadowBase;
            activeStripShadow = cornerShadowLeft;
        } else {
            leftShadow = (int) (controlB.x - rightShadowBase);
            rightShadow = (int) controlB.x + 1;
            activeStripShadow = cornerShadowRight;
        }
        // Rotating about B by the touch-B edge angle lays the vertical strip, from diagonal above
        // B to contentHeight below, along that edge.
        float shadowAngle = (float) Math.toDegrees(Math.atan2(touch.x - controlB.x, controlB.y - touch.y));
        canvas.rotate(shadowAngle, controlB.x, controlB.y);
        activeStripShadow.setBounds(leftShadow, (int) (controlB.y - diagonal), rightShadow, (int) controlB.y + contentHeight);
        activeStripShadow.draw(canvas);
        canvas.restore();

        // Bottom shadow
        foldPath.reset();
        // Second quad reuses the apex and covers the touch-F-E side.
        foldPath.moveTo(foldOriginX, foldOriginY);
        foldPath.lineTo(touch.x, touch.y);
        foldPath.lineTo(controlF.x, controlF.y);
        foldPath.lineTo(endE.x, endE.y);
        foldPath.close();
        canvas.save();
        canvas.clipPath(pagePath, Region.Op.DIFFERENCE);
        canvas.clipPath(foldPath, Region.Op.INTERSECT);
        int topShadow, bottomShadow;
        GradientDrawable activeHorizontalShadow;

        if (diagonalCorner) {
            topShadow = (int) (controlF.y - 1);
            bottomShadow = (int) (controlF.y + rightShadowBase);
            activeHorizontalShadow = cornerShadowTop;
        } else {
            topShadow = (int) (controlF.y - rightShadowBase);
            bottomShadow = (int) (controlF.y + 1);
            activeHorizontalShadow = cornerShadowBottom;
        }
        shadowAngle = (float) Math.toDegrees(Math.atan2(controlF.y - touch.y, controlF.x - touch.x));
        canvas.rotate(shadowAngle, controlF.x, controlF.y);
        float shadowHeight = 0;
        // A negative F.y is measured against the page height. If F's distance from the origin
        // exceeds the diagonal, the strip is shifted left by that distance; otherwise it spans
        // from diagonal before F.x to contentHeight after it.
        if (controlF.y < 0) {
            shadowHeight = controlF.y - contentHeight;
        } else {
            shadowHeight = controlF.y;
        }
        int shadowLocation = (int) Math.hypot(controlF.x, shadowHeight);
        if (shadowLocation > diagonal) {
            activeHorizontalShadow.setBounds((int) (controlF.x - 25) - shadowLocation, topShadow, (int) (controlF.x + diagonal) - shadowLocation, bottomShadow);
        } else {
            activeHorizontalShadow.setBounds((int) (controlF.x - diagonal), topShadow, (int) (controlF.x + contentHeight), bottomShadow);
        }
        activeHorizontalShadow.draw(canvas);
        canvas.restore();
    }

    /**
     * Draws a whole page without a clip; drawPage passes left = true, so the maxRadius shift is
     * not taken from there.
     */
    private final void drawStaticPage(Canvas canvas, int index, boolean left, PageProvider provider) {
        canvas.save();
        if (left) {
            provider.drawPage(canvas, index);
        } else {
            canvas.translate(-maxRadius, 0);
            provider.drawPage(canvas, index);
        }
        canvas.restore();
    }

    // ----------------------------------------------------------------------
    // --------------------- >>UTILITY FUNCTIONS<< --------------------------
    // ----------------------------------------------------------------------
    // Set the maximum bounds of the anchor point.
    private final float clampX(PointF point, boolean left) {
        // Only in horizontal mode while animating: once A passes maxRadius on the page's side, the
        // result is held at maxRadius. The test reads anchorA whatever point is passed, and every
        // call passes anchorA.
        if (((anchorA.x > maxRadius && left) || (anchorA.x < maxRadius && !(left))) && isAnimating && horizontalMode) {
            return maxRadius;
        }
        return point.x;
    }

    /**
     * Vertical mode returns x unchanged; horizontal mode moves it by half the A-B gap, right for
     * left pages and left for right pages.
     */
    private final float getControlX(PointF point, boolean left) {
        if (!horizontalMode) {
            return point.x;
        }

        float yScalar = Math.abs((int) (clampX(anchorA, left) + controlB.x) / 2 - controlB.x);
        if (left) {
            return point.x + yScalar;
        } else {
            return point.x - yScalar;
        }
    }

    /**
     * Adjusts the point in place. The last equality is the 45-degree line from corner
     * (screenWidth, screenHeight): on it controlB.x equals touch.x, and the touch-B line passed to
     * intersect is vertical. The other three tests nudge y by 0.1 on their lines in the same way.
     */
    private final void limitPoint(PointF point) {
        if (point.y == point.x) {
            point.y -= 0.1f;
        } else if ((screenWidth - point.y) == point.x) {
            point.y -= 0.1f;
        } else if ((screenWidth - point.x) == point.y) {
            point.y -= 0.1f;
        } else if ((screenWidth - point.x) == (screenHeight - point.y)) {
            point.y -= 0.1f;
        }
        // Both branches keep y 0.25 inside the top and bottom edges, so touch.y never equals
        // cornerY and the divisions by cornerY - midY in calcPoints stay nonzero.
        if (point.y <= 0) {
            if (!isAnimating) {
                point.y = 0.25f;
            } else {
                point.y = 0.25f;
            }
        }
        if (point.y >= screenHeight) {
            if (!isAnimating) {
                point.y = screenHeight - 0.25f;
            } else {
                point.y = screenHeight - 0.25f;
            }
        }

        // Radius limits
        if (horizontalMode) {
            // Horizontal mode keeps x strictly inside the screen width.
            if (point.x >= screenWidth) {
                point.x = screenWidth - 0.1f;
            }
            if (point.x <= 0) {
                point.x = 0.1f;
            }
            // Pulls the point within maxRadius + 1 of (maxRadius, screenHeight) or (maxRadius, 0).
            // With maxRadius 1080 and height 1920, point (1080, 0) is 1920 from the bottom centre;
            // its offset scales to (0, -1080), minus 1 per axis gives (1079, 839).
            if (cornerY > screenHeight / 2) {
                float cornerDistance = PointF.length(point.x - maxRadius, point.y - screenHeight);
                if (cornerDistance > maxRadius + 1) {
                    point.x = point.x - maxRadius;
                    point.y = point.y - screenHeight;
                    point.x = (maxRadius / cornerDistance) * point.x - 1;
                    point.y = (maxRadius / cornerDistance) * point.y - 1;
                    point.x = point.x + maxRadius;
                    point.y = point.y + screenHeight;
                }
            } else {
                float cornerDistance = PointF.length((point.x - maxRadius), point.y);
                if (cornerDistance > maxRadius + 1) {
                    point.x = point.x - maxRadius;
                    point.x = (maxRadius / cornerDistance) * point.x - 1;
                    point.y = (maxRadius / cornerDistance) * point.y - 1;
                    point.x = point.x + maxRadius;
                }
            }
        }
    }

    /**
     * B solves (B - M)·(corner - M) = 0 with B.y = cornerY, where M is the midpoint; F solves it
     * with F.x = cornerX. Corner (1080, 1920) and touch (680, 1720) give M (880, 1820), B (830,
     * 1920), F (1080, 1420), A.x 705, E.y 1170.
     */
    private final void calcPoints(boolean left) {
        limitPoint(touch);
        midX = (touch.x + cornerX) / 2;
        midY = (touch.y + cornerY) / 2;
        controlB.x = midX - (cornerY - midY) * (cornerY - midY) / (cornerX - midX);
        controlB.y = cornerY;
        controlF.x = cornerX;
        controlF.y = midY - (cornerX - midX) * (cornerX - midX) / (cornerY - midY);
        anchorA.x = controlB.x - (cornerX - controlB.x) / 2;
        anchorA.y = cornerY;

        // When not animating, or in vertical mode with the touch inside the screen width, an A
        // outside the page is pulled back by shrinking the touch's offset from the corner, and the
        // points are recomputed.
        if (!isAnimating || (!horizontalMode && touch.x > 0 && touch.x < screenWidth)) {
            if (isOutside(left)) {
                if (!left && horizontalMode) {
                    anchorA.x -= maxRadius;
                }
                if (anchorA.x < 0) {
                    // A negative A is mirrored past maxRadius: A.x -120 with maxRadius 1080
                    // becomes 1200, a ratio of 0.9.
                    anchorA.x = maxRadius - anchorA.x;
                }

                // Both offsets from the corner are scaled by maxRadius / A.x, keeping the touch on
                // its line to the corner. Touch (0, 1520) with corner (1080, 1920) and A.x 1200
                // has offsets (1080, 400), which become (972, 360), so the touch moves to (108,
                // 1560).
                float touchXDiff = Math.abs(cornerX - touch.x);
                float angularDistance = maxRadius * touchXDiff / anchorA.x;
                touch.x = Math.abs(cornerX - (angularDistance));
                angularDistance = Math.abs(cornerX - touch.x) * Math.abs(cornerY - touch.y) / touchXDiff;
                touch.y = Math.abs(cornerY - (angularDistance));
                midX = (touch.x + cornerX) / 2;
                midY = (touch.y + cornerY) / 2;
                controlB.x = midX - (cornerY - midY) * (cornerY - midY) / (cornerX - midX);
                controlB.y = cornerY;
                controlF.x = cornerX;
                controlF.y = midY - (cornerX - midX) * (cornerX - midX) / (cornerY - midY);
                anchorA.x = controlB.x - (cornerX - controlB.x) / 2;
            }
        }
        // E sits half the corner-F distance beyond F, mirroring A, and is set after the correction
        // so it uses the final F.
        endE.y = controlF.y - (cornerY - controlF.y) / 2;
        endE.x = cornerX;
        calcTouchDistance();
        // D and H are where lines touch-B and touch-F meet line A-E.
        endD = intersect(touch, controlB, anchorA, endE);
        endH = intersect(touch, controlF, anchorA, endE);
        // t = 0.5 points of the quadratic curves A-B-D and E-F-H, (P0 + 2P1 + P2) / 4.
        vertexC.x = (anchorA.x + 2 * controlB.x + endD.x) / 4;
        vertexC.y = (2 * controlB.y + anchorA.y + endD.y) / 4;
        vertexG.x = (endE.x + 2 * controlF.x + endH.x) / 4;
        vertexG.y = (2 * controlF.y + endE.y + endH.y) / 4;
    }

    private final void calcTouchDistance() {
        touchDistance = (float) Math.hypot(touch.x - cornerX, touch.y - cornerY);
    }

    /**
     * Intersects two infinite lines by slope and y-intercept: (0,0)-(2,2) and (0,2)-(2,0) have
     * slopes 1 and -1 and intercepts 0 and 2, giving (1, 1). Vertical or parallel lines divide by
     * zero and give Infinity or NaN, not an exception; a new PointF replaces endD and endH.
     */
    private final PointF intersect(PointF p1, PointF p2, PointF p3, PointF p4) {
        PointF intersectPoint = new PointF();
        float a1, b1, a2, b2;
        a1 = (p2.y - p1.y) / (p2.x - p1.x);
        b1 = (p1.x * p2.y - p2.x * p1.y) / (p1.x - p2.x);
        a2 = (p4.y - p3.y) / (p4.x - p3.x);
        b2 = (p3.x * p4.y - p4.x * p3.y) / (p3.x - p4.x);

        intersectPoint.x = (b2 - b1) / (a1 - a2);
        intersectPoint.y = a1 * intersectPoint.x + b1;
        return intersectPoint;
    }

    /**
     * Horizontal mode tests A against maxRadius with a 2 px margin on the page's side; vertical
     * mode tests A against the screen's x range.
     */
    private final boolean isOutside(boolean left) {
        if (horizontalMode) {
            return anchorA.x <= (maxRadius - 2) && !left || anchorA.x >= (maxRadius + 2) && left;
        }
        return anchorA.x < 0 || anchorA.x > screenWidth;
    }

    /**
     * A y of exactly half the height picks the top; diagonalCorner is true for (0, screenHeight)
     * or (screenWidth, 0).
     */
    private final void setCorner(float y, boolean left) {
        if (left) {
            cornerX = 0;
        } else {
            cornerX = screenWidth;
        }
        if (y <= screenHeight / 2) {
            cornerY = 0;
        } else {
            cornerY = screenHeight;
        }
        if ((cornerX == 0 && cornerY == screenHeight) || (cornerX == screenWidth && cornerY == 0)) {
            diagonalCorner = true;
        } else {
            diagonalCorner = false;
        }
    }

    /**
     * Each pair shares one colour array with opposite orientations, so either corner type has a
     * matching drawable; bounds are set only when drawn.
     */
    private final void initDrawables() {
        // Front shadow
        int[] frontShadow = {0x00333333, 0x80333333};
        frontShadowRight = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, frontShadow);
        frontShadowRight.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        frontShadowLeft = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, frontShadow);
        frontShadowLeft.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        // Dynamic Shadow
        backColors = new int[]{0xD0111111, 0x00111111};
        foldShadowRight = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, backColors);
        foldShadowRight.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        foldShadowLeft = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, backColors);
        foldShadowLeft.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        // Corner shadows
        cornerColors = new int[]{0x80111111, 0x00111111};
        cornerShadowLeft = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, cornerColors);
        cornerShadowLeft.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        cornerShadowRight = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, cornerColors);
        cornerShadowRight.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        cornerShadowTop = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, cornerColors);
        cornerShadowTop.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        cornerShadowBottom = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, cornerColors);
        cornerShadowBottom.setGradientType(GradientDrawable.LINEAR_GRADIENT);
    }
}
