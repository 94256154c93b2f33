// Stand-in for the xUtils 2 annotation of this name, written from this project's callers:
// marks the entity field DbUtils keeps as the table's INTEGER PRIMARY KEY AUTOINCREMENT.
package com.lidroid.xutils.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Id {
}
