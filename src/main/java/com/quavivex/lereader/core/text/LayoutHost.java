/*
 * A single callback that receives the AbsPatch describing what changed.
 */
package com.quavivex.lereader.core.text;

import com.quavivex.lereader.core.text.layout.AbsPatch;

/**
 * 承载排版块的宿主；块的内容变化（如图片加载完成）时得到通知。
 */
public interface LayoutHost {
    void onChanged(AbsPatch patch);
}
