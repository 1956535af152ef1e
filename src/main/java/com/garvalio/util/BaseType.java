/*
 * Relates each primitive type, and void, to its wrapper class and default value through the EType
 * enum. makeTypes runs once from the static initializer and fills two lookup tables before any
 * getter can run: typeMap keys EType by simple name, and map links classes and case-folded names
 * to wrapper or primitive classes. Every public method is a single lookup in one of them.
 */
package com.garvalio.util;

import java.util.HashMap;
import java.util.Map;

public class BaseType implements IConstant {

	/**
	 * Each constant pairs a wrapper class, its primitive class and a zero default; Void's default
	 * is null.
	 */
	public static enum EType {
		Boolean(Boolean.class, boolean.class, false), Character(Character.class,
				char.class, (char) 0), Byte(Byte.class, byte.class,
				(byte) 0), Short(Short.class, short.class, (short) 0), Integer(
				Integer.class, int.class, 0), Long(Long.class, long.class,
				0l), Float(Float.class, float.class, 0f), Double(Double.class,
				double.class, 0d), Void(Void.class, void.class, null);
		public final Class type;
		public final Class primitiveType;
		public final Object initValue;

		EType(Class type, Class primitiveType, Object initValue) {
			this.type = type;
			this.primitiveType = primitiveType;
			this.initValue = initValue;
		}
	}

	/**
	 * Holds both Class keys (each class mapped to its counterpart) and String keys (uppercase name
	 * to wrapper, lowercase name to primitive).
	 */
	static Map<Object, Class> map;
	/**
	 * Keys are both simple names and their BaseUtil.key forms, all pointing to the same EType.
	 */
	static Map<String, EType> typeMap;

	/**
	 * A separate enum from the top-level Action in this package; code inside BaseType that says
	 * Action means this one.
	 */
	public static enum Action {
		startService, stopService, saveSetting, saveLBSLocations, readSetting, readLBSLocations, locationSetting, changeStatusBar, cropImage, isRoot
	}

	static void makeTypes() {
		map = new HashMap<Object, Class>();
		typeMap = new HashMap<String, BaseType.EType>();
		for (EType type : EType.values()) {
			Class[] types = { type.type, type.primitiveType };
			String n1 = types[0].getSimpleName(), n2 = types[1]
					.getSimpleName();
			// Type
			typeMap.put(n1, type);
			typeMap.put(n2, type);
			// Stored so getType's fallback lookup of BaseUtil.key(name) can match.
			typeMap.put(BaseUtil.key(n1), type);
			typeMap.put(BaseUtil.key(n2), type);
			// Class
			map.put(types[0], types[1]);
			map.put(types[1], types[0]);
			// For Integer, "INTEGER" and "INT" lead to Integer.class, and "integer" and "int" lead
			// to int.class. Pairs that differ only in case, like Boolean and boolean, simply write
			// the same key twice.
			map.put(n1.toUpperCase(), types[0]);
			map.put(n2.toUpperCase(), types[0]);
			map.put(n1.toLowerCase(), types[1]);
			map.put(n2.toLowerCase(), types[1]);
		}
	}

	static {
		makeTypes();
	}

	public static EType getType(Class type) {
		return getType(type.getSimpleName());
	}

	/**
	 * For example, int.class gives 0 and void.class gives null, as does any class not in the
	 * table.
	 */
	public static Object getTypeInitValue(Class type) {
		EType et = getType(type.getSimpleName());
		return et == null ? null : et.initValue;
	}

	public static EType getType(String name) {
		EType type = typeMap.get(name);
		if (type == null)
			type = typeMap.get(BaseUtil.key(name));
		return type;
	}

	/**
	 * Swaps a class for its counterpart, e.g. Integer.class for int.class and back; null for other
	 * classes.
	 */
	@SuppressWarnings("unchecked")
	public static <T> Class<T> getAnotherPrimitiveType(Class classes) {
		return map.get(classes);
	}

	/**
	 * Goes by lowercased simple name, so Integer.class and int.class both give int.class.
	 */
	@SuppressWarnings("unchecked")
	public static <T> Class<T> getPrimitiveType(Class classes) {
		return map.get(classes.getSimpleName().toLowerCase());
	}

	/**
	 * Goes by uppercased simple name, so int.class gives Integer.class; the result is the wrapper
	 * class.
	 */
	public static Class getPrimitiveClass(Class classes) {
		return map.get(classes.getSimpleName().toUpperCase());
	}

	/**
	 * True for any class in the table, wrapper or primitive, including Void and void; String.class
	 * gives false.
	 */
	public static boolean isPrimitiveType(Class classes) {
		return map.get(classes) != null;
	}
}
