/*
 * Reads a field or calls a method by name through reflection. It walks from the object's own class
 * up through each superclass and uses the first declaration found. setAccessible lets private and
 * protected members be reached. Both methods return null when nothing matches or anything throws,
 * so a null result cannot be told apart from a genuine null value.
 */
package cn.galdarix.tv.vstoresubclient.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 反射读取字段、调用方法（包括父类中的非公开成员）
 */
public class ReflectionUtils {
	private static final String TAG = "ReflectionUtils";

	public static Object getFieldValue(Object obj, String fieldName) {
		try {
			// A null obj throws here, and the outer catch logs the error and returns null.
			for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
				try {
					Field field = c.getDeclaredField(fieldName);
					field.setAccessible(true);
					return field.get(obj);
				} catch (NoSuchFieldException e) {
					// 继续在父类中查找
				}
			}
			MLog.e(TAG, "没有找到字段:" + fieldName);
		} catch (Exception e) {
			MLog.e(TAG, "读取字段" + fieldName + "出错:" + e.toString());
		}
		return null;
	}

	public static Object invokeMethod(Object obj, String methodName, Class<?>[] parameterTypes, Object[] args) {
		try {
			for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
				try {
					// parameterTypes must equal the declared types exactly, so Integer.class does
					// not find a method taking int.
					Method method = c.getDeclaredMethod(methodName, parameterTypes);
					method.setAccessible(true);
					// An exception thrown inside the invoked method arrives as
					// InvocationTargetException, which the outer catch logs before returning null.
					return method.invoke(obj, args);
				} catch (NoSuchMethodException e) {
					// 继续在父类中查找
				}
			}
			MLog.e(TAG, "没有找到方法:" + methodName);
		} catch (Exception e) {
			MLog.e(TAG, "调用方法" + methodName + "出错:" + e.toString());
		}
		return null;
	}
}
