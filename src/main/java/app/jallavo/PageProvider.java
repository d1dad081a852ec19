package app.jallavo;

import android.graphics.Canvas;

/**
 * 翻页动画向阅读视图要页面：index 0为当前页，1为下一页，-1为上一页。
 */
public interface PageProvider {
    void drawPage(Canvas canvas, int index);

    int getPageBackgroundColor();

    /** 一帧画完，可以释放临时资源 */
    void recycle();

    int getWidth();

    int getHeight();

    /** 翻页完成（未被取消） */
    void onPageTurned(boolean nextPage);
}
