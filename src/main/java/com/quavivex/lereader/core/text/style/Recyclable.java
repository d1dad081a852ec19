/*
 * Lets a span drop cached drawables and react to being detached.
 */
package com.quavivex.lereader.core.text.style;

public interface Recyclable{
	public void releaseDrawables();

	public void onDetach();
}
