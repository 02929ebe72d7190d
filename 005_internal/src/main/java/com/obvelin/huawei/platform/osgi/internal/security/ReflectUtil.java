/*
 * Static reflection helpers that find public methods and constructors and call them by name.
 * Checked reflection exceptions are rethrown wrapped in RuntimeException. Calls that pass
 * arguments go through getMethod(Class, String, Object...), which chooses among same-named public
 * methods using the runtime classes of the arguments, with isMatch letting wrapper objects satisfy
 * primitive parameters. newInstance instead takes the exact argument classes and asks
 * getConstructor for them.
 */
package com.obvelin.huawei.platform.osgi.internal.security;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public final class ReflectUtil {

	public static boolean isStatic(Method method) {
		if ((method.getModifiers() & Modifier.STATIC) > 0) {
			return true;
		}
		return false;
	}

	public static boolean isAbstract(Class classToCheck) {
		if ((classToCheck.getModifiers() & Modifier.ABSTRACT) > 0) {
			return true;
		}
		return false;
	}

	public static Method getMethod(Class parentClass, String methodName) {
		return getMethod(parentClass, methodName, new Class[] {});
	}

	public static Method getMethod(Class parentClass,
			String methodName, Class parameterType) {
		return getMethod(parentClass, methodName,
				new Class[] { parameterType });
	}

	public static Method getMethod(Class parentClass,
			String methodName, Class... parameterTypes) {
		try {
			// Class.getMethod finds public methods, including inherited ones; a missing method
			// becomes a RuntimeException.
			return parentClass.getMethod(methodName, parameterTypes);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		}
	}

	public static Method[] getMethodsWithName(Class parentClass, String methodName) {
		List<Method> list = new ArrayList<Method>();
		// getMethods includes inherited public methods, so overloads declared in superclasses are
		// collected too. The result can be empty but is never null.
		Method[] methods = parentClass.getMethods();
		for (int i=0;i<methods.length;i++) {
			Method method = methods[i];
			if (method.getName().equals(methodName)) {
				list.add(method);
			}
		}
		return list.toArray(new Method[list.size()]);
	}

	public static Constructor getConstructor(Class parentClass,
			Class... parameterTypes) {
		try {
			Constructor[] constructors = parentClass.getConstructors();
			// With exactly one public constructor, that constructor is returned without checking
			// parameterTypes, so the argument classes matter only when there are several.
			if (constructors.length == 1) {
				return constructors[0];
			}		
			return parentClass.getConstructor(parameterTypes);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static Object getInstance(String name, String method, Object ...params) {
		try {
			// Loads the class by name and calls a static method with a null receiver; params both
			// select the overload and are passed to it.
			Class<?> c = Class.forName(name);
			Method m = getMethod(c, method, params);
			return m.invoke(null, params);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static Object newInstance(String name, Object ...params) {
		try {
			return newInstance(Class.forName(name), params);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static Object newInstance(Class parentClass, Object ...params) {
		try {
			Class[] parameterTypes = new Class[params.length];
			for (int i=0;i<params.length;i++){
				// Uses the exact runtime classes, so with several constructors one declared with a
				// supertype or a primitive is not found. A null argument throws, and that
				// exception is wrapped.
				parameterTypes[i]=params[i].getClass();
			}
			Constructor c = getConstructor(parentClass, parameterTypes);
			return c.newInstance(params);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public static Object invoke(Object obj, String method) {
		try {
			Method m = getMethod(obj.getClass(), method);
			return m.invoke(obj);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public static Object invoke(Object obj, String method, Object... params) {
		try {
			Method m = getMethod(obj.getClass(), method, params);
			return m.invoke(obj, params);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static Method getMethod(Class cls, String method, Object ...params) {
		// With a single candidate the arguments are not checked at all. With several, the first
		// whose parameters match in count and type wins, in the unspecified order that getMethods
		// returns.
		Method[] methods = getMethodsWithName(cls, method);
		if (methods == null || methods.length == 0) {
			return null;
		}

		if (methods.length == 1) {
			return methods[0];
		}

		for (Method m : methods) {
			Class<?>[] types = m.getParameterTypes();
			if (isMatch(types, params)) {
				return m;
			}
		}

		// Returns null both when no method has the name and when no overload matches.
		return null;
	}

	private static boolean isMatch(final Class<?>[] types, final Object[] params) {
		if (types.length != params.length) {
			return false;
		}
		for (int i=0;i<types.length;i++) {
			if (!isMatch(types[i], params[i])) {
				return false;
			}
		}
		return true;
	}

	private static boolean isMatch(Class<?> type, Object obj) {
		// compact for primitive
		if (type.isPrimitive()) {
			if (type == int.class && obj.getClass() == Integer.class) {
				return true;
			}
			if (type == long.class && obj.getClass() == Long.class) {
				return true;
			}
			if (type == boolean.class && obj.getClass() == Boolean.class) {
				return true;
			}
			if (type == float.class && obj.getClass() == Float.class) {
				return true;
			}

			if (type == double.class && obj.getClass() == Double.class) {
				return true;
			}

			if (type == byte.class && obj.getClass() == Byte.class) {
				return true;
			}

			if (type == short.class && obj.getClass() == Short.class) {
				return true;
			}

			if (type == char.class && obj.getClass() == Character.class) {
				return true;
			}
		}
		return type.isAssignableFrom(obj.getClass());
	}

}
