/*
 * Read by TableManager: the marked public field becomes the INTEGER PRIMARY KEY column, followed
 * by AUTOINCREMENT when autoIncrement is true.
 */
package com.transsion.queue.database.local.database.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the field that keys a record's row. Unless autoIncrement is set, the caller gives its
 * value.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
    boolean autoIncrement() default false;
}
