// Stand-in for the iFlytek MSC SDK: the synthesizer's init callback.
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
