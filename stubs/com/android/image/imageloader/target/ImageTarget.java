// Stand-in for the image loader's target: receives the decoded picture on the main thread.
package com.android.image.imageloader.target;

import com.android.image.imageloader.transition.Transition;

public interface ImageTarget<R> {
    void onResourceReady(R resource, Transition<? super R> transition);
}
