/*
 * Holder whose nested listener receives the touch that cancelled a selection.
 */
package textselect;

import android.view.MotionEvent;

/**
 * 选字过程的宿主接口
 */
public class TextSelector {

    /** 选区取消时，把结束选区的那次触摸交还给宿主重新分发 */
    public interface TextSelectListener {
        void onTextSelectTouch(MotionEvent event);
    }
}
