/*
 * Converts between in-memory tasks and stored TaskRecords. Only "TYPE_NET" tasks that have params
 * become records, and the task's createTime becomes the record's row id. Reading back, every
 * record becomes a "TYPE_NET" task, with the timing values placed on both the task and its params.
 * List conversion returns null rather than an empty list.
 */
package com.transsion.queue.task;

import com.transsion.queue.database.local.model.BaseRecord;
import com.transsion.queue.database.local.model.TaskRecord;

import java.util.ArrayList;
import java.util.List;

public class TaskConverter {

    /**
     * Null tasks, null types, "TYPE_LOCAL" and any other unknown type all give null, so only
     * network tasks reach storage.
     */
    public static BaseRecord toRecord(Task task) {
        if (task == null || task.type == null) {
            return null;
        }
        if (task.type.equals("TYPE_NET")) {
            return buildRecord(task);

        } else if (task.type.equals("TYPE_LOCAL")) {
            return null;
        }
        return null;
    }

    public static TaskRecord buildRecord(Task task) {
        TaskRecord record = new TaskRecord();
        // Local or untyped tasks and tasks without params give null, and the freshly created
        // record is dropped.
        if (task.type == null || task.type.equals("TYPE_LOCAL")) {
            return null;
        }
        if (task.params == null) {
            return null;
        }
        // The creation time in milliseconds doubles as the key, so the same number later
        // identifies the row when the uploader deletes it by id.
        record.rowId = task.createTime;
        record.startSecond = task.startSecond;
        record.headers = task.params.headers;
        record.query = task.params.query;
        record.body = task.params.body;
        record.method = task.params.method;
        record.url = task.params.url;
        record.endSecond = task.endSecond;
        record.speedSecond = task.speedSecond;
        return record;
    }

    public static Task toTask(TaskRecord record) {
        Task task = new Task();
        if (record == null) {
            return null;
        }
        task.createTime = record.rowId;
        // Stored records come only from network tasks, so the type is restored as a constant.
        task.type = "TYPE_NET";
        TaskParams params = new TaskParams();
        params.url = record.url;
        params.startSecond = record.startSecond;
        params.endSecond = record.endSecond;
        params.speedSecond = record.speedSecond;
        params.body = record.body;
        params.query = record.query;
        params.headers = record.headers;
        params.method = record.method;
        task.params = params;
        // The task-level timing fields are copied from params, so both places hold the same
        // values.
        task.startSecond = params.startSecond;
        task.endSecond = params.endSecond;
        task.speedSecond = params.speedSecond;
        return task;
    }

    public static List<Task> toTasks(List<TaskRecord> records) {
        // Null or empty input gives null, not an empty list.
        if (records == null || records.size() <= 0) {
            return null;
        }
        List<Task> result = new ArrayList<>();
        for (TaskRecord record : records) {
            Task task = toTask(record);
            if (task != null) {
                result.add(task);
            }
        }
        // If every record converted to null, the result is null as well, which callers must check
        // for.
        if (result.size() <= 0) {
            return null;
        }
        return result;
    }

}
