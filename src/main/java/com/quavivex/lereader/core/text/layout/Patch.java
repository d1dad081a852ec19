/*
 * Base for a laid-out piece of a page, holding its outer box, padding, inner size, draw anchor,
 * text offsets and float type. setOrigin, setPadding and setPosition each keep right equal to left
 * plus contentWidth and bottom equal to top plus contentHeight. Page reads the type to choose
 * between narrowing free space beside a float and moving free space below a normal patch.
 */
package com.quavivex.lereader.core.text.layout;

import com.quavivex.lereader.core.text.SettingParam;

public abstract class Patch extends AbsPatch{
	
	protected int paddingLeft;//块的内边距，绘制出的内容到左边界的距离
	protected int paddingTop;//同上
	protected int paddingRight;//同上
	protected int paddingBottom;//同上
	
	protected int left;//块的左边界X坐标
	protected int top;//快的上边界Y坐标
	protected int right;//块的右边界X坐标
	protected int bottom;//块的下边界Y坐标
	
	protected int contentLeft;//内容宽度（不含内边距）
	protected int contentTop;//内容高度（不含内边距）
	protected int contentWidth;//块的总宽度（含内边距）
	protected int contentHeight;//块的总高度（含内边距）
	
	protected int anchorX;//绘制锚点的X坐标
	protected int anchorY;//绘制锚点的Y坐标
	
	protected int start;//块所对应的文本的起始偏移量
	protected int end;//块所对应的文本的结束偏移量
	protected int lastPos;//最后绘制的文字的偏移量
	
	/**
	 * Page treats the two float values as side floats that narrow free space and any other value
	 * as normal flow.
	 */
	protected int type = TYPE_NORMAL;
	
	static final int TYPE_NORMAL = 0;
	static final int TYPE_FLOAT_LEFT = 1;
	static final int TYPE_FLOAT_RIGHT = 2;
	
	Patch (SettingParam setting){
		super(setting);
	}
	
	/**
	 * Returns every field to its empty state: text offsets to -1, geometry, padding and anchor to
	 * 0, type to normal.
	 */
	public void reset(){
		start = end = lastPos = -1;
		paddingLeft = paddingTop = paddingRight = paddingBottom = 0;
		left = top = right = bottom = 0;
		contentLeft = contentTop = contentWidth = contentHeight = 0;
		type = TYPE_NORMAL;
		anchorX = anchorY = 0;
	}
	
	/**
	 * Sets start and lastPos together; end is set on its own.
	 */
	public final void setStart (int start, int lastPos) {
		this.start = start;
		this.lastPos = lastPos;
	}
	
	public final void setEnd(int end){
		this.end = end;
	}
	
	public int getStart() {
		return start;
	}
	
	public int getEnd () {
		return end;
	}
	
	/**
	 * Compares this patch's own start field, not the AbsPatch index range, with textStart.
	 */
	public boolean isAtStart() {
		return start == textStart;
	}
	
	public boolean isAtEnd() {
		return end == textEnd;
	}
	
	public int getType() {
		return type;
	}
	
	public void setType (int type) {
		this.type = type;
	}
	
	/**
	 * Moves the box without resizing it: right and bottom follow from the stored totals.
	 */
	void setPosition(int left, int top) {
		this.left = left;
		this.top = top;
		right = this.left + contentWidth;
		bottom = this.top + contentHeight;
	}
	
	/**
	 * The arguments act as the inner size and the totals add padding. Example: contentLeft 100
	 * with paddings 8 and 12 gives contentWidth 120, and at left 20 the right edge is 140.
	 */
	void setOrigin(int contentLeft, int contentTop) {
		this.contentLeft = contentLeft;
		this.contentTop = contentTop;
		contentWidth = this.contentLeft + this.paddingLeft + this.paddingRight;
		contentHeight = this.contentTop + this.paddingTop + this.paddingBottom;
		right = left + contentWidth;
		bottom = top + contentHeight;
	}
	
	void setAnchor(int anchorX, int anchorY) {
		this.anchorX = anchorX;
		this.anchorY = anchorY;
	}
	
	/**
	 * Recomputes totals from the stored inner size, so setOrigin and setPadding may be called in
	 * either order.
	 */
	void setPadding(int paddingLeft, int paddingTop, int paddingRight,
			int paddingBottom) {
		this.paddingLeft = paddingLeft;
		this.paddingRight = paddingRight;
		this.paddingTop = paddingTop;
		this.paddingBottom = paddingBottom;
		contentWidth = this.contentLeft + this.paddingLeft + this.paddingRight;
		contentHeight = this.contentTop + this.paddingTop + this.paddingBottom;
		right = left + contentWidth;
		bottom = top + contentHeight;
	}
	
	public int getPaddingLeft() {
		return paddingLeft;
	}
	
	public int getPaddingTop() {
		return paddingTop;
	}
	
	public int getPaddingRight() {
		return paddingRight;
	}
	
	public int getPaddingBottom() {
		return paddingBottom;
	}
	
	public int getLeft() {
		return left;
	}
	
	public int getTop() {
		return top;
	}
	
	public int getRight() {
		return right;
	}
	
	public int getBottom() {
		return bottom;
	}
	
	public int getContentLeft() {
		return contentLeft;
	}

	public int getContentTop() {
		return contentTop;
	}

	public int getContentWidth() {
		return contentWidth;
	}

	public int getContentHeight() {
		return contentHeight;
	}

	public final int getAnchorX(){
		return anchorX;
	}

	public final int getAnchorY(){
		return anchorY;
	}
}
