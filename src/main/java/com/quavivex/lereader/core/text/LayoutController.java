/*
 * layout cancels the previous task, builds a Task, gives it a TextLayouter that holds the task,
 * and starts it on a new thread named layout. Once finish has run, every isCanceled call also
 * calls stopBackground on the layouter, besides reporting whether the task was canceled.
 */
package com.quavivex.lereader.core.text;

import com.quavivex.lereader.core.text.layout.TextLayouter;

/**
 * 在后台线程排版一段文本，每排好一页就交给监听器（在排版线程上回调）。
 * 文本可以边加载边排版：加载完后调用Task.finish，排版一直排到文本末尾。
 */
public class LayoutController {

    /**
     * 一次排版任务；取消后排版器不再输出页面。
     */
    public static class Task implements Runnable {
        private volatile boolean canceled;
        private volatile boolean finished;
        /**
         * Set by layout before the thread starts, so run and any later isCanceled or finish on a
         * task from layout see it non-null.
         */
        private TextLayouter layouter;

        public boolean isCanceled() {
            // 文本已完整时把排版器切到前台分支，它在文本末尾结束
            if (finished) {
                layouter.stopBackground();
            }
            return canceled;
        }

        public void cancel() {
            canceled = true;
        }

        /**
         * 文本已全部加入。
         */
        public void finish() {
            finished = true;
            layouter.stopBackground();
        }

        @Override
        public void run() {
            layouter.layoutBackground();
        }
    }

    private Task current;

    /**
     * 取消上一次排版，在新线程里排版root。
     */
    public Task layout(Block root, SettingParam setting, TextLayouter.PageListener listener) {
        // Only the most recent task is tracked. cancel sets its flag but does not wait for its
        // thread to end.
        cancel();
        Task task = new Task();
        task.layouter = new TextLayouter(root, setting, listener, task);
        current = task;
        new Thread(task, "layout").start();
        return task;
    }

    public void cancel() {
        if (current != null) {
            current.cancel();
            current = null;
        }
    }
}
