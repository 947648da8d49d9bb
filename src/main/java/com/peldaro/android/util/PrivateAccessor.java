package com.peldaro.android.util;

import java.lang.reflect.Field;

/**
 * Reflection access to fields whatever their visibility.
 */
public class PrivateAccessor {

	/**
	 * Sets the field declared by cls or one of its superclasses on target. A boxed value is
	 * unboxed for a primitive field.
	 */
	public static void setPrivateField(Object target, Class<?> cls, String fieldName, Object value) {
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(fieldName);
				field.setAccessible(true);
				field.set(target, value);
				return;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		throw new IllegalArgumentException("No field " + fieldName + " in " + cls.getName());
	}
}
