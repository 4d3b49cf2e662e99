/*
 * Runtime field annotation read by TableManager; its defaultValue becomes the column's DEFAULT
 * clause through ColumnInfo.getDefinition, where each single quote is doubled.
 */
package com.transsion.queue.database.local.database.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A column's default value in the table; "NULL" means SQL NULL. Public fields without this
 * annotation are columns too, with no default.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    String defaultValue() default "";
}
