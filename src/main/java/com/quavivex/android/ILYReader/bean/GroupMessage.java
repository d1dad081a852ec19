/*
 * Shelf group record that is used both as JSON and as a database row. fromCursor fills every field
 * from a query row, and toContentValues builds the row to write. Both use the same column names,
 * so renaming a column means changing both methods.
 */
package com.quavivex.android.ILYReader.bean;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import json.JsonField;

import java.io.Serializable;

/**
 * 分组信息
 */
public class GroupMessage implements Serializable {
	/**
	 * Column name for the owning user, shared by fromCursor and toContentValues so that reads and
	 * writes use the same column.
	 */
	public static final String FIELD_USER_ID = "userid";
	private static final long serialVersionUID = -5434413537003965257L;
	/** 数据库id */
	@JsonField
	public int id;
	/** 书籍分类id */
	@JsonField
	public int groupId;
	/** 分类名称 */
	@JsonField
	public String groupName;
	/** 分组内未命名的书籍数量 */
	@JsonField
	public int unNameNumber;
	/** 默认分组类型 */
	@JsonField
	public int defaultType;
	@JsonField
	public String createTime;
	/** 分组在书架上的位置 */
	@JsonField
	public double shelfPosition;
	/** 用户ID */
	@JsonField
	public String userID;
	
	public GroupMessage() {
		super();
	}

	/**
	 * Creates a group known only by its category id. The other fields keep their defaults (0 or
	 * null) until set.
	 */
	public GroupMessage(int groupId) {
		super();
		this.groupId = groupId;
	}	
	
	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public int getUnNameNumber() {
		return unNameNumber;
	}

	public void setUnNameNumber(int unNameNumber) {
		this.unNameNumber = unNameNumber;
	}

	public int getDefaultType() {
		return defaultType;
	}

	public void setDefaultType(int defaultType) {
		this.defaultType = defaultType;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public double getShelfPosition() {
		return shelfPosition;
	}

	public void setShelfPosition(double shelfPosition) {
		this.shelfPosition = shelfPosition;
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	/**
	 * Reads the cursor's current row, so every column named here must be in the query's
	 * projection. getColumnIndex returns -1 for a column absent from the result.
	 */
	public void fromCursor(Cursor cursor){
		this.id = cursor.getInt(cursor.getColumnIndex("id"));
		this.groupId = cursor.getInt(cursor.getColumnIndex("groupId"));
		this.groupName = cursor.getString(cursor.getColumnIndex("groupName"));
		// Field and column names differ: unNameNumber is stored under number, and defaultType
		// under isDefault.
		this.unNameNumber = cursor.getInt(cursor.getColumnIndex("number"));
		this.defaultType = cursor.getInt(cursor.getColumnIndex("isDefault"));
		this.createTime = cursor.getString(cursor.getColumnIndex("createTime"));
		this.shelfPosition = cursor.getDouble(cursor.getColumnIndex("shelfPosition"));
		this.userID = cursor.getString(cursor.getColumnIndex(FIELD_USER_ID));
	}
	
	/**
	 * Builds the values for an insert or update. Numeric fields are always written, so a zero
	 * groupId or shelfPosition replaces the stored value. Text fields are written only when
	 * non-empty.
	 */
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("groupId", this.groupId);
		// An empty or null name leaves the key out. An update then keeps the stored name instead
		// of blanking it, and an insert gets the column default.
		if(!TextUtils.isEmpty(this.groupName)){
			values.put("groupName", this.groupName);
		}
		values.put("number", this.unNameNumber);
		values.put("isDefault", this.defaultType);
		if(!TextUtils.isEmpty(this.createTime)){
			values.put("createTime", this.createTime);
		}
		values.put("shelfPosition", this.shelfPosition);
		if(!TextUtils.isEmpty(this.userID)){
			values.put(FIELD_USER_ID, this.userID);
		}
		return values;
	}

}
