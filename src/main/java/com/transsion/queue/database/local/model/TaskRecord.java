/*
 * Stored form of a network task: the request parts are annotated columns, and the three timing
 * values are copied from the task.
 */
package com.transsion.queue.database.local.model;

import com.transsion.queue.database.local.database.annotation.Column;

public class TaskRecord extends BaseRecord {
    @Column(defaultValue = "NULL")
    public String method;
    @Column(defaultValue = "")
    public String url;
    @Column(defaultValue = "")
    public String query;
    @Column(defaultValue = "")
    public String body;
    @Column(defaultValue = "")
    public String headers;
    public long startSecond;
    public long endSecond;
    public long speedSecond;
}
