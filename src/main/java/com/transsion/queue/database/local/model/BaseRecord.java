/*
 * Base of the stored records, giving each one a primary-key row id.
 */
package com.transsion.queue.database.local.model;

import com.transsion.queue.database.local.database.annotation.PrimaryKey;

public abstract class BaseRecord {
    @PrimaryKey
    public long rowId;
}
