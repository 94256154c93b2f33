// Stand-in for the xUtils 2 class of this name, written from this project's callers:
// fills @ViewInject fields and binds @OnClick / @OnItemClick / @OnItemSelected methods,
// for the handler's own classes (its android.* / java.* superclasses are not scanned).
package com.lidroid.xutils.view;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnItemClick;
import com.lidroid.xutils.view.annotation.event.OnItemSelected;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ViewUtils {

	private ViewUtils() {
	}

	public static void inject(Activity activity) {
		inject(activity, activity, null);
	}

	public static void inject(Object handler, View root) {
		inject(handler, null, root);
	}

	private static void inject(Object handler, Activity activity, View root) {
		// From the topmost own class down, so a subclass's binding of an id wins.
		List<Class<?>> classes = new ArrayList<Class<?>>();
		for (Class<?> c = handler.getClass(); c != null && !isFramework(c); c = c.getSuperclass()) {
			classes.add(0, c);
		}
		for (Class<?> c : classes) {
			for (Field f : c.getDeclaredFields()) {
				ViewInject inject = f.getAnnotation(ViewInject.class);
				if (inject == null) {
					continue;
				}
				f.setAccessible(true);
				try {
					// In this stub a view that is not found still sets the field, to null, and a
					// failed set throws. xUtils 2 instead sets the field only when the view is
					// found, and logs any error without throwing.
					f.set(handler, find(activity, root, inject.value()));
				} catch (IllegalAccessException | IllegalArgumentException e) {
					throw new IllegalStateException("cannot inject the view into " + f, e);
				}
			}
			for (Method m : c.getDeclaredMethods()) {
				bind(handler, activity, root, m);
			}
		}
	}

	private static void bind(final Object handler, Activity activity, View root, final Method m) {
		OnClick onClick = m.getAnnotation(OnClick.class);
		OnItemClick onItemClick = m.getAnnotation(OnItemClick.class);
		OnItemSelected onItemSelected = m.getAnnotation(OnItemSelected.class);
		if (onClick == null && onItemClick == null && onItemSelected == null) {
			return;
		}
		m.setAccessible(true);
		if (onClick != null) {
			for (int id : onClick.value()) {
				View v = find(activity, root, id);
				if (v != null) {
					v.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							call(m, handler, view);
						}
					});
				}
			}
		}
		if (onItemClick != null) {
			for (int id : onItemClick.value()) {
				AdapterView<?> v = adapterView(activity, root, id, m);
				if (v != null) {
					v.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
							call(m, handler, parent, view, position, rowId);
						}
					});
				}
			}
		}
		if (onItemSelected != null) {
			for (int id : onItemSelected.value()) {
				AdapterView<?> v = adapterView(activity, root, id, m);
				if (v != null) {
					v.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent, View view, int position, long rowId) {
							call(m, handler, parent, view, position, rowId);
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});
				}
			}
		}
	}

	private static View find(Activity activity, View root, int id) {
		return activity != null ? activity.findViewById(id) : root.findViewById(id);
	}

	private static AdapterView<?> adapterView(Activity activity, View root, int id, Method m) {
		View v = find(activity, root, id);
		if (v != null && !(v instanceof AdapterView)) {
			throw new IllegalStateException(m + " listens to items of a " + v.getClass().getName()
					+ ", which is not an AdapterView");
		}
		return (AdapterView<?>) v;
	}

	/** Calls m with as many of args as it declares parameters (so m() or m(View) both work). */
	private static void call(Method m, Object handler, Object... args) {
		int n = m.getParameterTypes().length;
		try {
			m.invoke(handler, n < args.length ? Arrays.copyOf(args, n) : args);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new RuntimeException(cause);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("cannot call " + m, e);
		}
	}

	private static boolean isFramework(Class<?> c) {
		String name = c.getName();
		return name.startsWith("android.") || name.startsWith("androidx.") || name.startsWith("java.")
				|| name.startsWith("javax.") || name.startsWith("dalvik.");
	}
}
