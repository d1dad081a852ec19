/*
 * Lays out and holds one screen of text. A layouter feeds it patches through addPatch; the page
 * keeps them in order, tracks the rectangles still free for placing more, and records one box per
 * block covering the patches that block spans. Float patches cut the free area into bands beside
 * them via fillFreeRects, while normal patches push the free area down via trimRectsBelow, and
 * findFreeRect then answers where the next patch fits. Once bound to a host and decorator, the
 * page draws background, block boxes, patches and decoration, and routes clicks, offset lookups
 * and selection queries to its patches.
 */
package com.quavivex.lereader.core.text.layout;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.style.BackgroundColorSpan;
import android.view.View;

import com.quavivex.lereader.core.text.SettingParam;
import com.quavivex.lereader.core.text.PageDecorator;
import com.quavivex.lereader.core.text.TaskQueue;
import com.quavivex.lereader.core.text.LayoutHost;
import com.quavivex.lereader.core.text.Block;
import com.quavivex.lereader.core.text.style.DrawablePlacement;
import app.util.Logger;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 文本页面,TextLayouter排列的结果，Page包括多个Patch
 * 一个Page对应屏幕大小的一个页面
 * */
public class Page extends AbsPatch implements LayoutHost{

	private static final String TAG = Page.class.getSimpleName();
	private Rect bounds;
	/**
	 * Top edge to which the free rectangles were last trimmed; fillFreeRects starts its first band
	 * one pixel below it.
	 */
	private int currentTop;
	/**
	 * One past the lowest patch bottom seen by placeBlock, floats included; findFreeRect trims to
	 * it to start new content below everything placed so far.
	 */
	private int maxBottom;
	/**
	 * Block boxes keyed by block hashCode, kept in insertion order, which is also the order
	 * drawOverlay paints them.
	 */
	private LinkedHashMap<Integer, TextSpanBox> blocks;
	private int index;

	public Page(SettingParam setting,int index) {
		super(setting);
		this.index = index;
		bounds = setting.getContentRect();
		blocks = new LinkedHashMap<Integer, TextSpanBox>();
		initRects();
		currentTop = bounds.top;
		maxBottom = bounds.top;
		// A range of -1,-1 marks a page with no patch yet; addPatch tests the start for -1 to take
		// the first patch's range.
		setRange(-1, -1);
	}

	/**
	 * Walks the getNext chain from block, creating a box the first time a block is met on this
	 * page and otherwise stretching that box's range end and bottom to cover p. Once an existing
	 * box is met, its top replaces above for the rest of the chain. Boxes are stored after the
	 * recursive call, so within one call later chain members are inserted, and drawn, before
	 * earlier ones.
	 */
	private void placeBlock(Block block, Patch p, int above) {
		if (block != null) {
			final boolean fullWidth = block.isFullWidth();
			TextSpanBox sp = blocks.get(block.hashCode());
			boolean neused = (sp == null);
			if (neused) {
				sp = new TextSpanBox(block.getIndex());
				sp.setRange(p.getStartIndex(), p.getEndIndex());
				// Full-width blocks span the page rect, normal patches the content bounds, and
				// floats only their own horizontal extent.
				if (fullWidth) {
					sp.setLeft(setting.getPageRect().left);
					sp.setRight(setting.getPageRect().right);
				} else {
					if (p.getType() == Patch.TYPE_NORMAL) {
						sp.setLeft(bounds.left);
						sp.setRight(bounds.right);
					} else {
						sp.setLeft(p.getLeft());
						sp.setRight(p.getRight());
					}
				}
				sp.setTop(above);
				sp.setBottom(p.bottom);
			} else {
				sp.setRange(sp.getStart(), p.getEndIndex());
				sp.setBottom(p.bottom);
				above = sp.getTop();
			}
			placeBlock(block.getNext(), p, above);
			if (neused) {
				blocks.put(block.hashCode(), sp);
			}
			if (maxBottom < (p.getBottom() + 1)) {
				maxBottom = p.getBottom() + 1;
			}
		}
	}
	
	/**
	 * Appends p and extends the page range to end at p's end. Floats then rebuild the free bands
	 * beside them; other patches move the free area below themselves, plus the block's extra
	 * offset when the block breaks at p's end.
	 */
	public void addPatch(Patch p, TextLayouter layouter, Block block) {
		if (patches != null) {
			patches.add(p);
		}
		placeBlock(block.getParent(), p, p.getTop());
		if (getStartIndex() == -1) {
			setRange(p.getStartIndex(), p.getEndIndex());
		} else {
			setRange(getStartIndex(), p.getEndIndex());
		}
		if (p.getType() == Patch.TYPE_FLOAT_LEFT || p.getType() == Patch.TYPE_FLOAT_RIGHT) {
			floatPatches.add(p);
			fillFreeRects(layouter);
		} else {
			int after = p.getBottom();
			if (block.isBreakAt(p.getEndIndex())) {
				after += block.getExtraOffset();
			}
			trimRectsBelow(after);
		}
	}

	/**
	 * Raises every free rectangle's top to at least top and, comparing each pair once, collapses
	 * any rectangle contained in another to zero height, so findFreeRect passes over it for any
	 * positive height request.
	 */
	private void trimRectsBelow(int top) {
		currentTop = top;
		int i = 0;
		for (Rect r1 : freeRects) {
			if (r1.top < currentTop) {
				r1.set(r1.left, currentTop, r1.right, r1.bottom);
			}
			i++;
			for (int j = i; j < freeRects.size(); j++) {
				Rect r2 = freeRects.get(j);
				if (r2.top < currentTop) {
					r2.set(r2.left, currentTop, r2.right, r2.bottom);
				}
				if (r1.contains(r2)) {
					r2.top = r2.bottom;
				} else if (r2.contains(r1)) {
					r1.top = r1.bottom;
				}
			}
		}
	}

	public int getIndex(){
		return index;
	}

	/**
	 * All patches in add order; floatPatches holds only the left and right floats, which
	 * fillFreeRects reads.
	 */
	private TaskQueue<Patch> patches;
	private TaskQueue<Patch> floatPatches;
	/**
	 * Rebuilds free space as bands from one pixel below currentTop down to the bounds bottom, each
	 * narrowed by the floats overlapping its top row. The next band starts one pixel below
	 * whichever overlapping float ends first, and the scan stops at the first full-width band.
	 * Example: bounds x 0..100 to y 500, currentTop 10, a left float x 0..30 y 5..60 and a right
	 * float x 80..100 y 0..40 give (30,11,80,500), then (30,41,100,500), then (0,61,100,500).
	 */
	private final void fillFreeRects(TextLayouter layouter) {
		layouter.recycleRects(freeRects);
		int mW = bounds.width();
		
		int s = bounds.left;
		int e = bounds.right;
		int top = currentTop + 1;
		int bottom = bounds.bottom, t;
		while (top < bottom) {
			Rect rect = layouter.obtainRect();
			rect.set(s, top, e, bottom);
			t = bottom;
			int b = bottom;
			for (Patch patch : floatPatches) {
				if (top >= patch.top && top < patch.bottom) {
					if (patch.getType() == Patch.TYPE_FLOAT_LEFT) {
						if (rect.left < patch.right) {
							rect.left = patch.right;
							if (t > patch.bottom) {
								t = patch.bottom;
							}
						}
					} else {
						if (rect.right > patch.left) {
							rect.right = patch.left;
							if (b > patch.bottom) {
								b = patch.bottom;
							}
						}
					}
				}
			}
			freeRects.add(rect);
			if (rect.width() < mW) {
				top = t;
				if (top >= b) {
					top = b;
				}
				top += 1;
				continue;
			}
			break;
		}
	}
	
	/**
	 * Returns the first free rectangle in list order at least as large as the request, clamped to
	 * the bounds size; the whole rectangle is copied into mResult, or null is returned if none
	 * fits. A float at its text start, or a non-float at its text start with an empty index range,
	 * first has free space trimmed to maxBottom, so it lands beneath all content already laid out.
	 */
	public final Rect findFreeRect (int mWidth, int mHeight, Rect mResult,Patch patch){
		boolean move = patch.isAtStart();
		if (patch.getType() != Patch.TYPE_FLOAT_RIGHT
				&& patch.getType() != Patch.TYPE_FLOAT_LEFT) {
			if(move && patch.getEndIndex() == patch.getStartIndex()){
				move = true;
			}else{
				move = false;
			}
		}
		int pWidth = bounds.width();
		int pHeight = bounds.height();
		if (pWidth < mWidth) {
			mWidth = pWidth;
		}
		if (pHeight < mHeight) {
			mHeight = pHeight;
		}
		if (move && currentTop < maxBottom) {
			trimRectsBelow(maxBottom);
		}
		for (Rect rect : freeRects) {
			int w = rect.width();
			int h = rect.height();
			if (w >= mWidth && h >= mHeight) {
				mResult.set(rect.left, rect.top, rect.right, rect.bottom);
				return mResult;
			}
		}
		return null;
	}
	
	/** 存放当前界面上可用的空闲区域 **/
	private TaskQueue<Rect> freeRects;
	
	/**
	 * Free space starts as one copy of the full bounds; the free, float and patch lists must exist
	 * before addPatch or findFreeRect run.
	 */
	final void initRects(){
		freeRects = new TaskQueue<Rect>();
		freeRects.add(new Rect(bounds));
		floatPatches = new TaskQueue<Patch>();
		patches = new TaskQueue<Patch>();
	}
	
	/**
	 * Returns the free rectangles to the layouter and drops the free and float lists but keeps
	 * patches and boxes, so drawing and queries still work while layout calls need initRects
	 * again.
	 */
	final void release(TextLayouter layouter) {
		layouter.recycleRects(freeRects);
		floatPatches = null;
		freeRects = null;
		currentTop = bounds.top;
		maxBottom = bounds.top;
	}
	
	/**
	 * For a full-width block, centres the patches vertically when they are shorter than the
	 * bounds, moving every patch and box by one offset. Example: bounds y 0..800 with patches
	 * spanning 100..500 give add 400 and offset -100, moving content to 200..600.
	 */
	void shiftPatches(Block block){
		if(!block.isFullWidth() || patches==null || patches.isEmpty()){
			return;
		}
		int top = patches.get(0).getTop(); 
		int bottom = patches.get(patches.size()-1).bottom;
		int add = (bounds.bottom-bounds.top-bottom+top);
		if(add > 0){
			int offset = top-bounds.top-add/2;
			for (Patch patch : patches) {
				patch.setPosition(patch.getLeft(),patch.getTop()-offset);
			}
			for (Map.Entry<Integer,TextSpanBox> it : blocks.entrySet()) {
				TextSpanBox box = it.getValue();
				box.setTop(box.getTop()-offset);
				box.setBottom(box.getBottom()-offset);
			}
		}
	}

	/** 获取该Page最后的内容的矩形块（以内容充满高度作为参照）**/
	public Rect getLastRect() {
		// Picks the box with the greatest bottom, the first one on ties, as a new Rect; with no
		// boxes it returns the bounds reference itself rather than a copy.
		if (blocks.size() > 0) {
			TextSpanBox box = null;
			for (Map.Entry<Integer, TextSpanBox> it : blocks.entrySet()) {
				if (box == null || it.getValue().bottom > box.bottom) {
					box = it.getValue();
				}
			}
			if (box != null) {
				return new Rect(box.left, box.top, box.right, box.bottom);
			}
		}
		return bounds;
	}

	//绘制所有我们自己的Patch
	public void drawPatches (Canvas g) {
		// Same as draw but without the decorator's background and foreground.
		if (isBound() && patches != null) {
			drawOverlay(g);
			for (Patch patch : patches) {
				patch.draw(g);
			}
		}
	}
	
	//绘制我们自己的背景和Overlay
	private void drawOverlay (Canvas g) {
		// Page colour and background drawable cover the whole page rect, not just the content
		// bounds, before block boxes are painted over them.
		BackgroundColorSpan span = text.getPageStyle().getBackgroundColorSpan();
		Rect r = setting.getPageRect();
		if (span != null) {
			paint.setColor(span.getBackgroundColor());
			g.drawRect(r, paint);
		}
		DrawablePlacement drawable = text.getPageStyle().getBackgroundDrawable();
		if (drawable != null) {
			drawable.draw(g, text.getText(), textStart , textEnd,
					r.left, r.top, r.right, r.bottom,
					0, paint);
		}
		for (Map.Entry<Integer, TextSpanBox> it : blocks.entrySet()) {
			it.getValue().draw(g, text, paint);
		}
	}
	
	/**
	 * Created in bind and cleared in recycle.
	 */
	private TextPaint paint;
	private PageDecorator decor;
	@Override
	public void draw (Canvas g) {
		// Layering order: decorator background, page overlay and boxes, patches, then decorator
		// foreground; the decorator is told selected when any patch is selected.
		if (isBound() && patches != null) {
			final boolean sel = isSelected();
			decor.drawBackground(g, sel);
			drawOverlay(g);
			for (Patch patch : patches) {
				patch.draw(g);
			}
			decor.drawForeground(g, sel);
		} else {
			Logger.log(TAG,"draw unBind");
		}
	}

	@Override
	public void onChanged(AbsPatch patch) {
		// Reports the page, not the changed patch, to the owner.
		if (owner != null) {
			owner.onChanged(this);
		}
	}

	/**
	 * Calls AbsPatch's bind, not the empty two-argument override below, then creates the paint and
	 * binds every patch to this page with the same block.
	 */
	public void bind (LayoutHost host, Block block, PageDecorator decor) {
		super.bind(host, block);
		this.decor = decor;
		paint = new TextPaint();
		for (Patch patch : patches) {//Page 绑定 Patch
			patch.bind(this, block);
		}
	}
	
	@Override
	public void recycle() {
		// Drops the decorator and paint and recycles each patch before the base recycle.
		decor = null;
		paint = null;
		if (patches != null) {
			for (Patch patch : patches) {
				patch.recycle();
			}
		}
		super.recycle();
	}

	@Override
	public boolean isSelected() {
		if (patches != null) {
			for (Patch patch : patches) {
				if (patch.isSelected()) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean onClick (View v, int x, int y) {
		// Tries, in order, patches whose vertical span contains y with both edges inclusive,
		// stopping at the first that handles the click.
		if (patches != null) {
			for (Patch patch : patches) {
				if (patch.getTop() <= y && patch.getBottom() >= y) {
					if (patch.onClick(v, x, y)) {// Page的子View是Patch
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	public boolean isFinished() {
		// A page with no patches counts as finished.
		if (patches != null) {
			for (Patch patch : patches) {
				if (!patch.isFinished()) {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public Rect getHeadRect() {
		if (patches != null && !patches.isEmpty()) {
			return patches.get(0).getHeadRect();
		}
		return null;
	}
	
	@Override
	public int findOffset (int x, int y, boolean strict) {
		// Returns the first patch whose vertical span contains y, even if it gives -1; later
		// patches spanning the same y are not tried.
		if (patches != null) {
			for (Patch patch : patches) {
				if (patch.getTop() <= y && patch.getBottom() >= y) {
					return patch.findOffset(x, y, strict);
				}
			}
		}
		return -1;
	}

	@Override
	public Rect getRectAt (int offset) {
		// Offsets are inclusive at both ends, for the page range and for each patch range.
		if (patches != null
				&& getStartIndex() <= offset && offset <= getEndIndex()) {
			for (Patch p : patches) {
				if (p.getStartIndex() <= offset && offset <= p.getEndIndex()) {
					return p.getRectAt(offset);
				}
			}
		}
		return null;
	}
	
	/** 判断Page是否以段落结尾，即下一段**/
	public boolean endsWithParagraph() {
		// Only a Line as last patch can report a paragraph end; any other patch type gives false.
		if (patches != null
				&& !patches.isEmpty()) {
			Patch p = patches.getLast();
			if (p instanceof Line) {
				return ((Line) p).isParagraphEnd();
			}
		}
		return false;
	}

	/**
	 * Does nothing; the three-argument bind is the one that binds the page.
	 */
	@Override
	@Deprecated
	public void bind(LayoutHost parent, Block text) {
		
	}
}
