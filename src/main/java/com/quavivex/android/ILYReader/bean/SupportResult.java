/*
 * Reply to a support action: the new support count, a success flag and a message.
 */
package com.quavivex.android.ILYReader.bean;

import java.io.Serializable;

public class SupportResult implements Serializable {
	public int supportNum;
	public boolean result;
	public String msg;
}
