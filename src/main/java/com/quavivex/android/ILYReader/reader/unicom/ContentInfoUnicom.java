package com.quavivex.android.ILYReader.reader.unicom;

import java.io.Serializable;

/**
 * 联通阅读接口的应答（只有 UnicomApiUtil 返回它）
 */
public class ContentInfoUnicom implements Serializable {
}
