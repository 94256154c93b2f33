// Stand-in for the xUtils 2 annotation of this name, written from this project's callers:
// ViewUtils.inject: each id's OnItemSelectedListener calls the method
// (AdapterView<?>, View, int, long) on a selection.
package com.lidroid.xutils.view.annotation.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnItemSelected {
	int[] value();
}
