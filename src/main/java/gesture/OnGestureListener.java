package gesture;

/**
 * 手势接口
 *
 */
public interface OnGestureListener {

	/**
	 * 滑动
	 * 
	 * @param startX
	 * @param startY
	 * @param velocityX
	 * @param velocityY
	 */
    void onFling(float startX, float startY, float velocityX, float velocityY);
    /**
     * 拖动
     * @param dx
     * @param dy
     */
	void onDrag(float dx, float dy);
	
	/**
     * @param scaleFactor  缩放值
     * @param focusX       x坐标
     * @param focusY       y坐标
     */
	void onScale(float scaleFactor, float focusX, float focusY);
}
