/*
 * Checks the upload queue's local store. A task with a URL added through TaskUploader is written
 * as a TaskRecord into a SQLite file under the cache directory, where it can be read back field by
 * field and deleted by id. A task without a URL is marked local and is not stored. The last test
 * opens a database through DatabaseFactory alone to check where a custom dir puts the file.
 */
package com.transsion.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.transsion.manager.GlobalCache;
import com.transsion.queue.database.local.QueueDbManager;
import com.transsion.queue.database.local.database.DatabaseConfig;
import com.transsion.queue.database.local.database.DatabaseFactory;
import com.transsion.queue.database.local.model.TaskRecord;
import com.transsion.queue.task.Task;
import com.transsion.queue.task.TaskFactory;
import com.transsion.queue.task.TaskUploader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class UploadQueueTest {

    /**
     * Scans every record for the row id and returns null when none matches, which the tests use to
     * show that a row is gone.
     */
    private static TaskRecord find(long rowId) {
        for (TaskRecord record : QueueDbManager.getInstance().queryAll(TaskRecord.class)) {
            if (record.rowId == rowId) return record;
        }
        return null;
    }

    @Test
    public void aTaskWithAUrlIsStoredReadBackAndDeleted() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        GlobalCache.getInstance().context = context;
        TaskUploader.getInstance().init(context);
        // The three numbers are distinct so the asserts can tell that they land in startSecond,
        // speedSecond and endSecond in that order.
        Task task = TaskFactory.createTask("https://payment-api.example/upload", "POST", "{\"a\":1}",
                Collections.singletonMap("q", "1"), Collections.singletonMap("h", "2"), 3, 4, 5);
        TaskUploader.getInstance().addTask(task);

        assertTrue(new File(context.getCacheDir(), "TigerDB/Tiger.db").exists());
        // The record's row id is the task's createTime, which also serves as the key for deleting
        // it.
        TaskRecord record = find(task.createTime);
        assertEquals("POST", record.method);
        assertEquals("https://payment-api.example/upload", record.url);
        assertEquals("{\"a\":1}", record.body);
        // Each map is stored as key'value, here q'1 and h'2.
        assertEquals("q'1", record.query);
        assertEquals("h'2", record.headers);
        assertEquals(3, record.startSecond);
        assertEquals(4, record.speedSecond);
        assertEquals(5, record.endSecond);
        // The same row id again is refused, not thrown.
        assertFalse(QueueDbManager.getInstance().save(record));

        // deleteById takes the id as a string, so the long is concatenated with an empty string.
        QueueDbManager.getInstance().deleteById(task.createTime + "");
        assertEquals(null, find(task.createTime));
    }

    @Test
    public void aLocalTaskIsNotStored() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        GlobalCache.getInstance().context = context;
        TaskUploader.getInstance().init(context);
        // With an empty URL the factory marks the task TYPE_LOCAL, and addTask then leaves it out
        // of the store.
        Task task = TaskFactory.createTask("", "POST", "{}", null, null, 0, 0, 0);
        TaskUploader.getInstance().addTask(task);
        assertEquals("TYPE_LOCAL", task.type);
        assertEquals(null, find(task.createTime));
    }

    @Test
    public void aDirNamedLikeAPartOfTheCachePathStaysInTheCache() {
        Context context = RuntimeEnvironment.getApplication();
        DatabaseConfig config = new DatabaseConfig(context);
        // The dir begins with the same letters as the cache folder's name and has slashes at both
        // ends, yet the file must still end up at cacheDir/cache2/Other.db.
        config.setDir("/cache2/");
        config.setName("Other.db");
        DatabaseFactory.open(config);
        assertTrue(new File(context.getCacheDir(), "cache2/Other.db").exists());
    }
}
