package com.lidroid.xutils.db.sqlite;

/** Stand-in for xUtils 2's Selector: the entity class, its conditions and the column to order by. */
public class Selector<T> {
    private final Class<T> entityType;
    private WhereBuilder where;
    private String orderBy;

    private Selector(Class<T> entityType) {
        this.entityType = entityType;
    }

    public static <T> Selector<T> from(Class<T> entityType) {
        return new Selector<T>(entityType);
    }

    public Selector<T> where(String column, String op, Object value) {
        where = WhereBuilder.b(column, op, value);
        return this;
    }

    public Selector<T> and(String column, String op, Object value) {
        where.and(column, op, value);
        return this;
    }

    /**
     * Ascending only here. xUtils 2 also has orderBy(column, desc).
     */
    public Selector<T> orderBy(String column) {
        orderBy = '"' + column + '"';
        return this;
    }

    public Class<T> getEntityType() {
        return entityType;
    }

    public WhereBuilder getWhere() {
        return where;
    }

    public String getOrderBy() {
        return orderBy;
    }
}
