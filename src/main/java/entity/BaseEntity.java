package entity;

/**
 * 数据实体的基类
 */
public class BaseEntity {
}
