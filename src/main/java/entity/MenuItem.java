/*
 * Grouped-list entry: either a header with its title, or an item that wraps a value with isHeader
 * false.
 */
package entity;

/**
 * 分组列表的一项：分组标题，或包着一个数据对象的条目
 */
public class MenuItem<T> {

    public boolean isHeader;
    public String header;
    public T t;

    public MenuItem(boolean isHeader, String header) {
        this.isHeader = isHeader;
        this.header = header;
    }

    public MenuItem(T t) {
        this.isHeader = false;
        this.t = t;
    }
}
