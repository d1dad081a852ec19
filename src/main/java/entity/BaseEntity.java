/*
 * Base entity holding an int item type, which is 0 until set.
 */
package entity;

/**
 * 数据实体的基类; itemType决定多布局列表中用哪种布局
 */
public class BaseEntity {

    private int itemType;

    public int getItemType() {
        return itemType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }
}
