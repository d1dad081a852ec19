/*
 * Two callbacks that bracket text parsing, each given the root Block.
 */
package htmlstyle;

import com.quavivex.lereader.core.text.Block;

/**
 * 边解析边排版：正文开始时拿到仍在增长的文本，解析结束时得到通知。
 */
public interface TextLoader {
    void onTextStart(Block root);

    void onTextEnd(Block root);
}
