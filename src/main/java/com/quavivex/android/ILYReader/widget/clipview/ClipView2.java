/*
 * Shows a bitmap fitted inside the view and lets the user move or resize a square crop box over
 * it, then cuts that region out of the bitmap. Loading is lazy: the first onDraw decodes the file
 * using the view's size, and layoutImage sets the scale, the draw offsets, the on-screen image
 * bounds and a centred crop box. On touch down, the nested overlay's hitTest picks a handle. Each
 * move then resizes or shifts cropRect, clamps it to imageRect and the minimum size, and copies it
 * into the overlay that draws the frame. getCutBitmap maps cropRect back through imageRect into
 * bitmap pixels.
 */
package com.quavivex.android.ILYReader.widget.clipview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import util.BitmapUtils;
import app.util.Logger;

/**
 * 图片裁剪视图：支持拖动、拉伸/收缩正方形裁剪框
 */
@SuppressLint("ClickableViewAccessibility")
public class ClipView2 extends View {

	@SuppressWarnings("unused")
	private static final int ROTATE_STEP = 90;

	/**
	 * Which part of the box a touch grabbed; EDGE_IN covers everything else, and a move with it
	 * shifts the whole box without resizing it.
	 */
	static enum Handle {
		RIGHT_TOP, LEFT_BOTTOM, LEFT_TOP, RIGHT_BOTTOM, EDGE_IN
	};

	private Paint paint;
	private Matrix matrix;

	private int maskColor;

	/**
	 * Keeps its own copy of the box, so every change to cropRect must be pushed with setCropRect
	 * before the next draw.
	 */
	private CropOverlay overlay;
	/**
	 * Crop box in view coordinates, kept inside imageRect by the touch handling.
	 */
	private Rect cropRect;
	/**
	 * Area of the view the scaled bitmap occupies; the crop box is clamped to it, and getCutBitmap
	 * uses it to convert back to bitmap pixels.
	 */
	private Rect imageRect;
	private float scale = 1;
	/**
	 * Starts at the overlay handle size and is raised by layoutImage; corner drags never shrink
	 * the box below it.
	 */
	private int cropMinSize;
	private Handle dragHandle = Handle.EDGE_IN;
	private float lastX;
	private float lastY;

	private String cutBitmapPath;
	/**
	 * Set by loadCutBitmap even when there is no path, so onDraw does not retry every frame;
	 * cleared on attach to force a reload.
	 */
	private boolean bitmapLoaded;

	private Bitmap bitmap;

	/**
	 * Canvas translation that centres the scaled bitmap on the axis with spare room.
	 */
	private float offsetX;

	private float offsetY;

	/**
	 * Cycles through 0, 90, 180 and 270 as rotate is called.
	 */
	private int rotation;

	public ClipView2(Context context) {
		super(context);
		init(context);
	}

	public ClipView2(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ClipView2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {

		// Semi-transparent black that dims the image outside the crop box.
		maskColor = Color.parseColor("#66000000");

		imageRect = new Rect();

		cropRect = new Rect();

		overlay = new CropOverlay(context);

		// Twice the corner length, so the box cannot shrink smaller than its own grab areas.
		cropMinSize = overlay.getHandleSize();
		paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true);

		matrix = new Matrix();

		// onDraw dims the outside of the box by clipping with Region.Op.DIFFERENCE, and this view
		// draws through a software layer.
		this.setLayerType(LAYER_TYPE_SOFTWARE, null);

	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Forces the next onDraw to decode again at the current view size.
		bitmapLoaded = false;
	}

	/**
	 * 设置 框大小最小值
	 */
	public void setCropMinSize(int size) {
		cropMinSize = size;
	}

	/**
	 * A null path is ignored. If a bitmap is already loaded, the new one is decoded and drawn at
	 * once; otherwise it waits for the first onDraw, when the view has its size.
	 */
	public void setCutBitmapPath(String path) {
		if (path == null) {
			return;
		}
		cutBitmapPath = path;
		if (bitmapLoaded) {
			loadCutBitmap();
			invalidate();
		}
	}

	private void loadCutBitmap() {

		// Marked first, so a missing path or failed decode is not retried on each draw.
		bitmapLoaded = true;

		if (cutBitmapPath == null) {
			return;
		}

		int imageWidth = this.getWidth();
		int imageHeight = this.getHeight();

		bitmap = BitmapUtils.decodeBitmap(cutBitmapPath, imageWidth, imageHeight, true);

		if (bitmap != null) {
			Logger.log("leyue", bitmap.getWidth() + " " + bitmap.getHeight());
			// If decoding gives null, nothing is laid out and onDraw shows only the mask and
			// frame.
			layoutImage();
		}
	}

	/**
	 *  初始化 边框大小
	 */
	private void layoutImage() {

		int imageWidth = this.getWidth();
		int imageHeight = this.getHeight();

		// 计算缩放比例
		float scaleW = imageWidth * 1.0f / bitmap.getWidth();
		float scaleH = imageHeight * 1.0f / bitmap.getHeight();
		// The smaller ratio wins, so the whole bitmap fits and the other axis is centred. Example:
		// view 1080x1920, bitmap 1000x500, scaleW 1.08 and scaleH 3.84 give scale 1.08, offsetY
		// (1920-540)/2 = 690 and imageRect (0,690,1080,1230).
		if (scaleW >= scaleH) {
			scale = scaleH;
			offsetY = 0;
			offsetX = (imageWidth - bitmap.getWidth() * scale) / 2.0f;
			int offset = (int) offsetX;
			imageRect.set(offset, 0, imageWidth - offset, imageHeight);
		} else {
			scale = scaleW;
			offsetX = 0;
			offsetY = (imageHeight - bitmap.getHeight() * scale) / 2.0f;
			int offset = (int) offsetY;
			imageRect.set(0, offset, imageWidth, imageHeight - offset);
		}

		int width = imageRect.width();
		int height = imageRect.height();

		// Largest square centred on the longer side; for the example, offset 0+(1080-540)/2 = 270
		// gives cropRect (270,690,810,1230).
		if (width >= height) {
			int offset = imageRect.left + (width - height) / 2;
			cropRect.set(offset, imageRect.top, height + offset,
					imageRect.bottom);
		} else {
			int offset = imageRect.top + (height - width) / 2;
			cropRect.set(imageRect.left, offset, imageRect.right, width
					+ offset);
		}

		overlay.setCropRect(cropRect);

		// The matrix only scales; the centring translation is applied to the canvas in onDraw.
		matrix.setScale(scale, scale);

		// 根据图片大小调整最小框宽度 保证裁剪框占图片宽度三分之一
		int maxSize = (cropRect.right - cropRect.left) / 3;
		// For the example, 540/3 = 180 beats the handle size of 80. Taking the max means
		// layoutImage only ever raises the value.
		cropMinSize = Math.max(maxSize, cropMinSize);
	}

	/**
	 * 顺时针旋转
	 */
	public void rotate() {
		// With no bitmap this does nothing. Otherwise the pixels are turned and layoutImage runs
		// again, which puts the crop box back at the centre.
		if (bitmap == null) {
			return;
		}
		rotation = rotation + ROTATE_STEP;
		if (rotation == 360) {
			rotation = 0;
		}
		bitmap = BitmapUtils.rotateBitmap(bitmap, ROTATE_STEP, true);
		layoutImage();
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			// The handle is picked once from the down point and kept until the finger lifts.
			dragHandle = this.overlay.hitTest((int) lastX, (int) lastY);
			break;

		case MotionEvent.ACTION_UP:
			// After the finger lifts, a move without a new down shifts the box rather than
			// resizing it.
			dragHandle = Handle.EDGE_IN;
			break;

		case MotionEvent.ACTION_MOVE:
			float cX = event.getX();
			float cY = event.getY();
			float dx = cX - lastX;
			float dy = cY - lastY;
			if (dx != 0 || dy != 0) {
				int offset = 0;
				final int minSize = cropMinSize;
				switch (dragHandle) {
				case RIGHT_BOTTOM:

					// Averaging dx and dy moves the right and bottom edges by the same amount,
					// which keeps the box square; dx 10 and dy 4 move both by 7.
					offset = (int) ((dx + dy) / 2);
					cropRect.right = cropRect.right + offset;
					cropRect.bottom = cropRect.bottom + offset;
					// When too small, the box snaps to a minSize square anchored at its top-left
					// corner.
					if (cropRect.bottom < cropRect.top + minSize) {
						cropRect.bottom = cropRect.top + minSize;
						cropRect.right = cropRect.left + minSize;
					} else {

						// An overshoot pulls both moving edges back by the same amount, so the box
						// stays square; the bottom check then runs on the corrected box.
						if (imageRect.right < cropRect.right) {
							offset = imageRect.right - cropRect.right;
							cropRect.right = cropRect.right + offset;
							cropRect.bottom = cropRect.bottom + offset;
						}

						if (imageRect.bottom < cropRect.bottom) {
							offset = imageRect.bottom - cropRect.bottom;
							cropRect.right = cropRect.right + offset;
							cropRect.bottom = cropRect.bottom + offset;
						}
					}
					break;
				case LEFT_TOP:
					// Mirror of the bottom-right case: the box is anchored at its bottom-right
					// corner, and the left and top edges are clamped.
					offset = (int) ((dx + dy) / 2);
					cropRect.left = cropRect.left + offset;
					cropRect.top = cropRect.top + offset;
					if (cropRect.top > cropRect.bottom - minSize) {
						cropRect.top = cropRect.bottom - minSize;
						cropRect.left = cropRect.right - minSize;
					} else {
						if (imageRect.left > cropRect.left) {
							offset = imageRect.left - cropRect.left;
							cropRect.left = cropRect.left + offset;
							cropRect.top = cropRect.top + offset;
						}

						if (imageRect.top > cropRect.top) {
							offset = imageRect.top - cropRect.top;
							cropRect.left = cropRect.left + offset;
							cropRect.top = cropRect.top + offset;
						}

					}
					break;
				case LEFT_BOTTOM:
					// Moving left and down both grow the box: dx -6 with dy 6 gives offset -6, so
					// left drops by 6 and bottom rises by 6. The top-right corner stays fixed.
					offset = (int) ((dx - dy) / 2f);
					cropRect.left = cropRect.left + offset;
					cropRect.bottom = cropRect.bottom - offset;
					if (cropRect.left > cropRect.right - minSize) {
						cropRect.left = cropRect.right - minSize;
						cropRect.bottom = cropRect.top + minSize;
					} else {
						if (imageRect.bottom < cropRect.bottom) {
							offset = imageRect.bottom - cropRect.bottom;
							cropRect.left = cropRect.left - offset;
							cropRect.bottom = cropRect.bottom + offset;
						}

						if (imageRect.left > cropRect.left) {
							offset = imageRect.left - cropRect.left;
							cropRect.left = cropRect.left + offset;
							cropRect.bottom = cropRect.bottom - offset;
						}
					}

					break;
				case RIGHT_TOP:

					// Moving right and up both grow the box, with the bottom-left corner fixed;
					// top moves opposite to right so the box stays square.
					offset = (int) ((dx - dy) / 2);
					cropRect.right = cropRect.right + offset;
					cropRect.top = cropRect.top - offset;
					if (cropRect.right < cropRect.left + minSize) {
						cropRect.right = cropRect.left + minSize;
						cropRect.top = cropRect.bottom - minSize;
					} else {

						if (imageRect.right < cropRect.right) {
							offset = imageRect.right - cropRect.right;
							cropRect.right = cropRect.right + offset;
							cropRect.top = cropRect.top - offset;
						}

						if (imageRect.top > cropRect.top) {
							offset = imageRect.top - cropRect.top;
							cropRect.right = cropRect.right - offset;
							cropRect.top = cropRect.top + offset;
						}
					}

					break;
				case EDGE_IN:
					// Shifts the whole box, then pushes it back inside imageRect on each axis
					// without changing its size; the top and left checks take priority.
					offset = (int) dx;
					cropRect.offset(offset, (int) dy);

					int dif = imageRect.top - cropRect.top;
					if (dif > 0) {
						cropRect.top = cropRect.top + dif;
						cropRect.bottom = cropRect.bottom + dif;
					} else {
						dif = imageRect.bottom - cropRect.bottom;
						if (dif < 0) {
							cropRect.top = cropRect.top + dif;
							cropRect.bottom = cropRect.bottom + dif;
						}
					}

					dif = imageRect.left - cropRect.left;
					int dif1 = imageRect.right - cropRect.right;
					if (dif > 0) {
						cropRect.left = cropRect.left + dif;
						cropRect.right = cropRect.right + dif;
					} else {
						if (dif1 < 0) {
							cropRect.left = cropRect.left + dif1;
							cropRect.right = cropRect.right + dif1;
						}
					}

					break;
				}
			}

			// Swaps any inverted edges before the box is copied into the overlay.
			cropRect.sort();
			overlay.setCropRect(cropRect);
			invalidate();
			// Updated on every move, so each delta is relative to the previous event rather than
			// the down point.
			lastX = event.getX();
			lastY = event.getY();

			break;
		default:
			break;
		}

		// Consuming every event, down included, keeps the move and up events coming to this view.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		if (!bitmapLoaded) {
			// Decoded here because the view's width and height are known by the first draw.
			loadCutBitmap();
		}

		if (bitmap != null) {
			canvas.save();
			// The translation followed by the scale matrix draws the bitmap exactly over
			// imageRect.
			canvas.translate(offsetX, offsetY);
			canvas.drawBitmap(bitmap, matrix, paint);
			canvas.restore();
		}

		canvas.save();
		// Dims everything outside the crop box.
		canvas.clipRect(cropRect, Region.Op.DIFFERENCE);
		canvas.drawColor(maskColor);
		canvas.restore();
		overlay.draw(canvas);
	}

	public Bitmap getCutBitmap() {

		Bitmap scaledBitmap = null;
		if (bitmap != null) {
			try {

				int scaledWidth = bitmap.getWidth();
				int scaledHeight = bitmap.getHeight();

				System.out.println(scaledWidth + " " + scaledHeight);

				float tWidth = imageRect.width();
				float tHeight = imageRect.height();
				// Converts the box to fractions of imageRect, then to bitmap pixels. For the
				// example, x 0.25, y 0, width 0.5 and height 1 give the region (250,0,500,500) of
				// the 1000x500 bitmap.
				float x = (cropRect.left - imageRect.left) / tWidth;
				float y = (cropRect.top - imageRect.top) / tHeight;
				float width = cropRect.width() / tWidth;
				float height = cropRect.height() / tHeight;
				scaledBitmap = Bitmap.createBitmap(bitmap,
						(int) (scaledWidth * x), (int) (scaledHeight * y),
						(int) (scaledWidth * width),
						(int) (scaledHeight * height));

			} catch (Exception e) {
				// The method returns null when there is no bitmap or when createBitmap throws, for
				// example if the region falls outside the bitmap.
				e.printStackTrace();
			}
		}
		return scaledBitmap;
	}

	/**
	 * Draws the frame, the thick corner marks and the thirds grid for its copy of the box, and
	 * maps touch points to handles.
	 */
	static class CropOverlay {

		private Paint borderPaint;
		private Paint cornerPaint;
		private Paint gridPaint;
		private Rect cropRect;
		private int cornerLength = 40;
		private int cornerStrokeWidth = 8;

		public CropOverlay(Context context) {
			cropRect = new Rect();
			borderPaint = new Paint();
			borderPaint.setColor(Color.WHITE);
			borderPaint.setStrokeWidth(2);
			borderPaint.setStyle(Paint.Style.STROKE);
			borderPaint.setAntiAlias(true);
			cornerPaint = new Paint();
			cornerPaint.setStrokeWidth(cornerStrokeWidth);
			cornerPaint.setAntiAlias(true);
			cornerPaint.setColor(Color.WHITE);
			gridPaint = new Paint();
			gridPaint.setStrokeWidth(1);
			gridPaint.setAntiAlias(true);
			gridPaint.setColor(Color.WHITE);
			gridPaint.setAlpha(125);
		}

		public void draw(Canvas canvas) {

			// Draw corners

			int left = getCropRect().left;
			int top = getCropRect().top;
			int right = getCropRect().right;
			int bottom = getCropRect().bottom;
			// Half the stroke width, added past each corner so the thick horizontal and vertical
			// marks meet in a square corner.
			int negativeSpace = this.cornerStrokeWidth / 2;

			// One third of the box, used to place the two grid lines on each axis.
			float width = (right - left) / 3f;
			float height = (bottom - top) / 3f;

			canvas.drawRect(getCropRect(), borderPaint);

			// Horizontal corner lines, left side
			canvas.drawLine(left - negativeSpace, top, left + cornerLength,
					top, cornerPaint);
			canvas.drawLine(left - negativeSpace, bottom, left + cornerLength,
					bottom, cornerPaint);
			// Horizontal corner lines, right side
			canvas.drawLine(right - cornerLength, top, right + negativeSpace,
					top, cornerPaint);
			canvas.drawLine(right - cornerLength, bottom, right + negativeSpace,
					bottom, cornerPaint);

			// Vertical lines

			canvas.drawLine(left, top - negativeSpace, left, top + cornerLength,
					cornerPaint);
			canvas.drawLine(right, top - negativeSpace, right, top
					+ cornerLength, cornerPaint);

			canvas.drawLine(left, bottom - cornerLength, left, bottom
					+ negativeSpace, cornerPaint);
			canvas.drawLine(right, bottom - cornerLength, right, bottom
					+ negativeSpace, cornerPaint);

			// Draw grid

			// two vertical lines
			canvas.drawLine(left + width, top, left + width, bottom, gridPaint);
			canvas.drawLine(right - width, top, right - width, bottom, gridPaint);

			// two horizontal lines
			canvas.drawLine(left, top + height, right, top + height, gridPaint);
			canvas.drawLine(left, bottom - height, right, bottom - height,
					gridPaint);

		}

		public void setCropRect(Rect rect) {
			cropRect.set(rect);
		}

		public Rect getCropRect() {
			return cropRect;
		}

		public int getHandleSize() {
			// 80 pixels with the default corner length.
			return cornerLength * 2;
		}

		/**
		 * 点击事件 判断属于点击哪个角
		 */
		public Handle hitTest(int x, int y) {

			int widthOffset = cornerLength * 2;
			int heightOffset = cornerLength * 2;
			int left = this.cropRect.left - cornerLength;
			int right = this.cropRect.right + cornerLength;
			int bottom = this.cropRect.bottom + cornerLength;
			int top = this.cropRect.top - cornerLength;

			Rect arightTop = new Rect(right - widthOffset, top, right,
					top + widthOffset);
			Rect aleftBottom = new Rect(left, bottom - heightOffset, left
					+ widthOffset, bottom);

			if (arightTop.contains(x, y)) {
				return Handle.RIGHT_TOP;
			}
			if (aleftBottom.contains(x, y)) {
				return Handle.LEFT_BOTTOM;
			}

			// 左上角
			Rect leftEdge = new Rect(left, top, left + widthOffset, bottom
					- heightOffset);
			Rect topEdge = new Rect(left, top, right - widthOffset, top
					+ heightOffset);
			if (leftEdge.contains(x, y) || topEdge.contains(x, y)) {
				return Handle.LEFT_TOP;
			}

			// 右下角
			Rect rightEdge = new Rect(right - widthOffset, top + heightOffset, right,
					bottom);
			Rect bottomEdge = new Rect(left + widthOffset, bottom - heightOffset,
					right, bottom);
			if (rightEdge.contains(x, y) || bottomEdge.contains(x, y)) {
				return Handle.RIGHT_BOTTOM;
			}

			// Inside edges region
			return Handle.EDGE_IN;
		}
	}
}
