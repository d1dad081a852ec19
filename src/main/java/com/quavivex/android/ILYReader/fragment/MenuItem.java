package com.quavivex.android.ILYReader.fragment;

import android.support.v4.app.Fragment;

/**
 * 书城最后一个标签页; 代码中没有它的内容, 是一个空页面
 */
public class MenuItem extends Fragment {
}
