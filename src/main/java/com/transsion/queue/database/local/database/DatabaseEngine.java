/*
 * Owns one writable SQLite connection for a config and runs entity-based insert, delete and query
 * through the SQL manager, with statements built by the SQL builder. Each operation first creates
 * the entity's table if it does not exist, so callers need no separate schema step. The
 * constructor opens the connection at once, and reopen builds a fresh helper only when the current
 * connection is closed.
 */
package com.transsion.queue.database.local.database;

import android.database.sqlite.SQLiteDatabase;

import com.transsion.queue.database.local.database.bean.ColumnInfo;
import com.transsion.queue.database.local.database.manager.SqlManager;
import com.transsion.queue.database.local.database.manager.TableManager;
import com.transsion.queue.database.local.database.util.CursorUtils;
import com.transsion.pay.json.StringUtils;

import java.util.List;

/**
 * desc ：数据库引擎
 */
public class DatabaseEngine {
    private SQLiteDatabase database;
    private SqlManager sqlManager;
    private DatabaseConfig config;

    public DatabaseEngine(DatabaseConfig config) {
        this.config = config;
        open();
    }

    private void open() {
        DatabaseOpenHelper openHelper = new DatabaseOpenHelper(config);
        // A failed open throws from getWritableDatabase; a null result is turned into a
        // NullPointerException below.
        database = openHelper.getWritableDatabase();
        if (database != null) {
            sqlManager = new SqlManager(database);
        } else {
            throw new NullPointerException("\u521b\u5efa\u6570\u636e\u5e93\u5bf9\u8c61\u5931\u8d25");
        }
    }

    public boolean isOpen() {
        return database.isOpen();
    }

    public void reopen() {
        if (!isOpen()) {
            open();
        }
    }

    /**
     * <p>插入操作</p>
     * 将泛型实体插入到数据库中
     *
     * @param entity 要插入的实体数据
     * @param <T>    泛型 实体类
     * @return long
     */
    public <T> long insert(T entity) {
        // 判断是否存在数据表格，如果没有则创建表格
        TableManager.createTableIfNotExists(sqlManager, entity);
        long id = this.sqlManager.insert(SqlBuilder.buildInsert(entity));
        // 主键为自增时，把插入得到的id赋值给主键属性
        ColumnInfo primaryKey = TableManager.getEntityTable(entity).getPrimaryKey();
        // Only auto-increment keys are written back, copying the returned row id into the entity's
        // key field. A failure there is printed and ignored, and the id is still returned.
        if (primaryKey.isAutoIncrement()) {
            // 给实体的主键属性赋值
            primaryKey.getField().setAccessible(true);
            try {
                primaryKey.setValue(entity, id);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return id;
    }

    /**
     * 根据主键删除实体
     *
     * @param clazz 实体类
     * @param key   主键的值
     */
    public void deleteByKey(Class<?> clazz, String key) {
        // Rejects null or empty keys before touching the table.
        if (StringUtils.isEmpty(key)) {
            throw new IllegalArgumentException("\u8981\u5220\u9664\u7684\u5b9e\u4f53\u7684\u4e3b\u952e\u4e0d\u80fd\u4e3a\u7a7a");
        }
        TableManager.createTableIfNotExists(sqlManager, clazz);
        this.sqlManager.delete(SqlBuilder.buildDeleteByKey(clazz, key));
    }

    /**
     * <p>查询所有实体</p>
     *
     * @param clazz 实体类
     */
    public <T> List<T> queryAll(Class<T> clazz) {
        TableManager.createTableIfNotExists(sqlManager, clazz);
        return CursorUtils.parseList(sqlManager.query(SqlBuilder.buildQueryAll(clazz)), clazz);
    }
}
