package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NoAutoIncrement;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for xUtils 2's DbUtils: a small ORM over android.database.sqlite. The table is the
 * entity's @Table name; its columns are the fields marked @Column or @Id (an entity without @Id
 * keys on its field named id). An int or long id without @NoAutoIncrement is auto-incremented:
 * saving with id 0 inserts and sets the new id on the object, saving with another id replaces
 * that row; any other id is inserted or replaced. Values always go in as SQL parameters. Reading
 * from a table not yet created gives null, an empty list or 0. Failures are thrown as DbException.
 */
public class DbUtils {
    private static final String TAG = "DbUtils";
    private static final Map<String, DbUtils> daos = new HashMap<String, DbUtils>();
    private static final Map<Class<?>, TableInfo> tables = new HashMap<Class<?>, TableInfo>();

    private final SQLiteDatabase database;
    private boolean debug;
    private boolean allowTransaction;

    public static class DaoConfig {
        private final Context context;
        private String dbName = "xUtils.db";
        private int dbVersion = 1;

        public DaoConfig(Context context) {
            this.context = context.getApplicationContext();
        }

        public void setDbName(String dbName) {
            this.dbName = dbName;
        }

        public void setDbVersion(int dbVersion) {
            this.dbVersion = dbVersion;
        }
    }

    private DbUtils(SQLiteDatabase database) {
        this.database = database;
    }

    /** One open database per file: a second create for the same name gives the same DbUtils. */
    public static synchronized DbUtils create(DaoConfig config) {
        String path = config.context.getDatabasePath(config.dbName).getPath();
        DbUtils dao = daos.get(path);
        if (dao == null || !dao.database.isOpen()) {
            SQLiteDatabase db = config.context.openOrCreateDatabase(config.dbName, Context.MODE_PRIVATE, null);
            // Only the new version number is stored here. xUtils 2 instead drops every table when
            // it finds an older nonzero version, unless its upgrade listener is set.
            if (db.getVersion() != config.dbVersion) db.setVersion(config.dbVersion);
            dao = new DbUtils(db);
            daos.put(path, dao);
        }
        return dao;
    }

    /** Logs each statement when on. */
    public DbUtils configDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    /** When on, saveOrUpdateAll writes its list in one transaction. */
    public DbUtils configAllowTransaction(boolean allowTransaction) {
        this.allowTransaction = allowTransaction;
        return this;
    }

    public void createTableIfNotExist(Class<?> entityType) throws DbException {
        TableInfo table = table(entityType);
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(table.name).append("\" (\"")
                .append(table.idColumn).append("\" ").append(sqlType(table.id.getType()))
                .append(table.autoId ? " PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY");
        for (int i = 0; i < table.fields.size(); i++) {
            sql.append(", \"").append(table.columns.get(i)).append("\" ").append(sqlType(table.fields.get(i).getType()));
        }
        exec(sql.append(')').toString());
    }

    public void dropTable(Class<?> entityType) throws DbException {
        exec("DROP TABLE IF EXISTS \"" + table(entityType).name + "\"");
    }

    public void saveOrUpdate(Object entity) throws DbException {
        TableInfo table = table(entity.getClass());
        createTableIfNotExist(entity.getClass());
        try {
            ContentValues values = new ContentValues();
            for (int i = 0; i < table.fields.size(); i++) {
                put(values, table.columns.get(i), table.fields.get(i).get(entity));
            }
            Object id = table.id.get(entity);
            if (table.autoId && ((Number) id).longValue() == 0) {
                log("INSERT INTO " + table.name + " " + values);
                long rowId = database.insertOrThrow(table.name, null, values);
                if (table.id.getType() == long.class) table.id.setLong(entity, rowId);
                else table.id.setInt(entity, (int) rowId);
            } else {
                put(values, table.idColumn, id);
                log("REPLACE INTO " + table.name + " " + values);
                database.replaceOrThrow(table.name, null, values);
            }
        } catch (IllegalAccessException | RuntimeException e) {
            throw new DbException(e);
        }
    }

    public void saveOrUpdateAll(List<?> entities) throws DbException {
        if (entities == null || entities.isEmpty()) return;
        if (!allowTransaction) {
            for (Object entity : entities) saveOrUpdate(entity);
            return;
        }
        database.beginTransaction();
        try {
            for (Object entity : entities) saveOrUpdate(entity);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public <T> T findFirst(Selector<T> selector) throws DbException {
        List<T> list = query(selector, "1");
        return list.isEmpty() ? null : list.get(0);
    }

    public <T> T findFirst(Class<T> entityType) throws DbException {
        return findFirst(Selector.from(entityType));
    }

    public <T> List<T> findAll(Selector<T> selector) throws DbException {
        return query(selector, null);
    }

    public <T> List<T> findAll(Class<T> entityType) throws DbException {
        return findAll(Selector.from(entityType));
    }

    public long count(Selector<?> selector) throws DbException {
        TableInfo table = table(selector.getEntityType());
        if (!tableExists(table)) return 0;
        WhereBuilder where = selector.getWhere();
        String sql = "SELECT COUNT(*) FROM \"" + table.name + "\"" + (where == null ? "" : " WHERE " + where.getSql());
        log(sql);
        try {
            return DatabaseUtils.longForQuery(database, sql, where == null ? null : where.getArgs());
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
    }

    public long count(Class<?> entityType) throws DbException {
        return count(Selector.from(entityType));
    }

    /** Deletes the entity's row, found by its id. */
    public void delete(Object entity) throws DbException {
        TableInfo table = table(entity.getClass());
        try {
            delete(table, WhereBuilder.b(table.idColumn, "=", table.id.get(entity)));
        } catch (IllegalAccessException e) {
            throw new DbException(e);
        }
    }

    public void delete(Class<?> entityType, WhereBuilder where) throws DbException {
        delete(table(entityType), where);
    }

    public void deleteAll(Class<?> entityType) throws DbException {
        delete(table(entityType), null);
    }

    private void delete(TableInfo table, WhereBuilder where) throws DbException {
        if (!tableExists(table)) return;
        log("DELETE FROM " + table.name + (where == null ? "" : " WHERE " + where.getSql()));
        try {
            database.delete('"' + table.name + '"', where == null ? null : where.getSql(),
                    where == null ? null : where.getArgs());
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
    }

    private <T> List<T> query(Selector<T> selector, String limit) throws DbException {
        TableInfo table = table(selector.getEntityType());
        List<T> result = new ArrayList<T>();
        if (!tableExists(table)) return result;
        WhereBuilder where = selector.getWhere();
        log("SELECT FROM " + table.name + (where == null ? "" : " WHERE " + where.getSql())
                + (selector.getOrderBy() == null ? "" : " ORDER BY " + selector.getOrderBy()));
        Cursor cursor = null;
        try {
            cursor = database.query('"' + table.name + '"', null, where == null ? null : where.getSql(),
                    where == null ? null : where.getArgs(), null, null, selector.getOrderBy(), limit);
            while (cursor.moveToNext()) {
                Object entity = table.constructor.newInstance();
                read(cursor, table.idColumn, table.id, entity);
                for (int i = 0; i < table.fields.size(); i++) {
                    read(cursor, table.columns.get(i), table.fields.get(i), entity);
                }
                result.add(selector.getEntityType().cast(entity));
            }
        } catch (Exception e) {
            throw new DbException(e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return result;
    }

    private boolean tableExists(TableInfo table) throws DbException {
        try {
            return DatabaseUtils.longForQuery(database,
                    "SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?",
                    new String[]{table.name}) > 0;
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
    }

    private void exec(String sql) throws DbException {
        log(sql);
        try {
            database.execSQL(sql);
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
    }

    private void log(String sql) {
        if (debug) Log.d(TAG, sql);
    }

    private static synchronized TableInfo table(Class<?> entityType) throws DbException {
        TableInfo table = tables.get(entityType);
        if (table == null) {
            table = new TableInfo(entityType);
            tables.put(entityType, table);
        }
        return table;
    }

    /**
     * Only these types are accepted here, and any other type throws. xUtils 2 also maps types such
     * as char, byte, byte[] and Date.
     */
    private static String sqlType(Class<?> type) throws DbException {
        if (type == String.class) return "TEXT";
        if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == short.class || type == Short.class || type == boolean.class || type == Boolean.class) {
            return "INTEGER";
        }
        if (type == float.class || type == Float.class || type == double.class || type == Double.class) return "REAL";
        throw new DbException("unsupported column type " + type.getName());
    }

    private static void put(ContentValues values, String column, Object value) {
        if (value == null) values.putNull(column);
        else if (value instanceof String) values.put(column, (String) value);
        else if (value instanceof Boolean) values.put(column, (Boolean) value ? 1 : 0);
        else if (value instanceof Float || value instanceof Double) values.put(column, ((Number) value).doubleValue());
        else values.put(column, ((Number) value).longValue());
    }

    private static void read(Cursor cursor, String column, Field field, Object entity) throws IllegalAccessException {
        int index = cursor.getColumnIndex(column);
        if (index < 0) return;
        Class<?> type = field.getType();
        if (cursor.isNull(index)) {
            if (!type.isPrimitive()) field.set(entity, null);
        } else if (type == String.class) field.set(entity, cursor.getString(index));
        else if (type == int.class || type == Integer.class) field.set(entity, cursor.getInt(index));
        else if (type == long.class || type == Long.class) field.set(entity, cursor.getLong(index));
        else if (type == short.class || type == Short.class) field.set(entity, cursor.getShort(index));
        else if (type == boolean.class || type == Boolean.class) field.set(entity, cursor.getInt(index) != 0);
        else if (type == float.class || type == Float.class) field.set(entity, cursor.getFloat(index));
        else if (type == double.class || type == Double.class) field.set(entity, cursor.getDouble(index));
    }

    /** An entity's table: its name, the id field and the other columns. */
    private static class TableInfo {
        final String name;
        final Constructor<?> constructor;
        Field id;
        String idColumn;
        boolean autoId;
        final List<Field> fields = new ArrayList<Field>();
        final List<String> columns = new ArrayList<String>();

        TableInfo(Class<?> entityType) throws DbException {
            Table annotation = entityType.getAnnotation(Table.class);
            name = annotation == null || annotation.name().isEmpty()
                    ? entityType.getName().replace('.', '_') : annotation.name();
            try {
                constructor = entityType.getDeclaredConstructor();
                constructor.setAccessible(true);
            } catch (NoSuchMethodException e) {
                throw new DbException(e);
            }
            Field namedId = null;
            // Only the fields this class declares itself, and only those marked @Id or @Column,
            // become columns here. xUtils 2 also reads superclass fields and stores unannotated
            // fields of supported types unless they are transient.
            for (Field field : entityType.getDeclaredFields()) {
                Id idAnnotation = field.getAnnotation(Id.class);
                Column column = field.getAnnotation(Column.class);
                if (idAnnotation != null) {
                    id = field;
                    idColumn = idAnnotation.column().isEmpty() ? field.getName() : idAnnotation.column();
                } else if (column != null) {
                    // Here the fallback to a field named id applies only when that field is marked
                    // @Column. xUtils 2 also takes an unannotated id field.
                    if (field.getName().equals("id")) namedId = field;
                    fields.add(field);
                    columns.add(column.column().isEmpty() ? field.getName() : column.column());
                }
            }
            if (id == null && namedId != null) {
                id = namedId;
                int i = fields.indexOf(namedId);
                idColumn = columns.remove(i);
                fields.remove(i);
            }
            if (id == null) throw new DbException("no id in " + entityType.getName());
            id.setAccessible(true);
            for (Field field : fields) field.setAccessible(true);
            Class<?> idType = id.getType();
            // Boxed Integer and Long ids never auto-increment here, so an entity with such an id
            // is always replaced. xUtils 2 also auto-increments those types.
            autoId = id.getAnnotation(NoAutoIncrement.class) == null && (idType == int.class || idType == long.class);
        }
    }
}
