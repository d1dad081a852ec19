// Stand-in for the image loader's transition type; the loader shows pictures without one and passes null.
package com.android.image.imageloader.transition;

public interface Transition<R> {
}
