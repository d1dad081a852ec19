package com.quavivex.lereader.core.text;

import java.util.LinkedList;

/**
 * 任务队列：既可当作List按下标访问，也可当作双端队列从两头存取。
 */
public class TaskQueue<E> extends LinkedList<E> {
}
