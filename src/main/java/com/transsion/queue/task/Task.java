/*
 * In-memory task with its type, request parameters and timing values.
 */
package com.transsion.queue.task;

public class Task {
    public String type;
    public TaskParams params;
    public long startSecond;
    public long endSecond;
    public long speedSecond;
    public long createTime;
}
