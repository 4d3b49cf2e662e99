/*
 * Process-wide singleton that lazily opens a local database engine and stores, lists and deletes
 * task records through it. init wraps the application context into a config whose listener does
 * nothing and asks the factory for an engine. save, queryAll and deleteById each call init with
 * the context held in the global cache when no engine exists yet, so callers need not call init
 * first.
 */
package com.transsion.queue.database.local;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.transsion.manager.GlobalCache;
import com.transsion.queue.database.local.database.DatabaseConfig;
import com.transsion.queue.database.local.database.DatabaseEngine;
import com.transsion.queue.database.local.database.DatabaseFactory;
import com.transsion.queue.database.local.database.listener.DatabaseListener;
import com.transsion.queue.database.local.model.BaseRecord;
import com.transsion.queue.database.local.model.TaskRecord;

import java.util.List;

/**
 * @Class: QueueDbManager
 * @Package: com.transsion.queue.database.local
 */
public class QueueDbManager {

  private DatabaseEngine database;
  private Context context;
  /**
   * Volatile so that the double-checked locking in getInstance never hands out a half-built
   * instance.
   */
  private static volatile QueueDbManager instance;

  private QueueDbManager() {
  }

  public static QueueDbManager getInstance() {
    if (instance == null) {
      synchronized (QueueDbManager.class) {
        if (instance == null) {
          instance = new QueueDbManager();
        }
      }
    }
    return instance;
  }

  public void init(Context context) {
    this.context = context.getApplicationContext();
    // A repeated init only refreshes the stored context; the engine opened first is kept.
    if (database != null) {
      return;
    }
    DatabaseConfig config = new DatabaseConfig(context);
    config.setListener(new DatabaseListener() {
      @Override
      public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

      }

      @Override
      public void onCreate(SQLiteDatabase db) {
      }
    });
    database = DatabaseFactory.open(config);
  }

  public boolean save(BaseRecord queueRecord) {
    if (queueRecord == null) return false;
    if (database == null) {
      init(GlobalCache.getInstance().context);
    }
    // Records of any other subclass are not written and yield false; a task record counts as saved
    // only when the insert returns a row id above zero.
    if (queueRecord instanceof TaskRecord) {
      if (database.insert((TaskRecord) queueRecord) > 0) {
        return true;
      }
    }
    return false;
  }

  public <T> List<T> queryAll(Class<T> clazz) {
    if (database == null) {
      init(GlobalCache.getInstance().context);
    }
    List<T> result = database.queryAll(clazz);
    Log.i("morstatistics", "queryAll:" + result.size());
    return result;
  }

  public boolean deleteById(String id) {
    if (database == null) {
      init(GlobalCache.getInstance().context);
    }
    // Deletes by primary key in the task record table and reports true whether or not a row
    // matched; an empty id makes the engine throw instead.
    database.deleteByKey(TaskRecord.class, id);
    return true;
  }
}
