/*
 * Calls public methods by name through reflection on one cached instance per class name. The
 * instance is built with the no-argument constructor or one chosen by initializer types. Instances
 * implementing CommonWebInterface also receive the activity and web view passed as the first two
 * initializer values. The static getClass finds an activity class declared in the app's package by
 * a partial, case-insensitive name.
 */
package m.client.android.library.core.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

import morpheus.client.android.library.core.control.CommonWebInterface;

import app.util2.LogHelper;

public class ClassManager {

	/**
	 * Keyed by the full class name, so each class gets one instance shared by every later invoke.
	 */
	private Map instances = null;
	private static ClassManager instance;

	/**
	 * Splits on every '.' and keeps empty pieces, for example "a..b" gives ["a", "", "b"]. Stack
	 * iteration runs bottom to top, so order is kept.
	 */
	private String[] splitDotted(String input) {
		Stack stack = new Stack();
		String tmp = "";

		for (int i = 0; i < input.length(); i++) {
			if (input.charAt(i) == '.') {
				stack.push(tmp);
				tmp = "";
			} else {
				tmp += input.charAt(i);
			}
		}

		stack.push(tmp.toString());

		String[] result = new String[stack.size()];
		int cnt = 0;

		Iterator itr = stack.iterator();
		while (itr.hasNext()) {
			result[cnt++] = (String) itr.next();
		}

		stack.clear();

		return result;
	}

	public Object invoke(String fullClsName, String methodName, Class[] argPrimes, Object[] argValues)
			throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException,
			InvocationTargetException {
		return invoke(fullClsName, methodName, argPrimes, argValues, null, null);
	}

	/**
	 * A dotted method name needs at least four parts. For example, with "x.web.foo.run", if the
	 * lowercased class name contains "web.foo" the method becomes "run"; otherwise the call
	 * returns null. Result is null when no public method has that name.
	 */
	public Object invoke(String fullClsName, String methodName, Class[] argPrimes, Object[] argValues,
			Class[] initializerPrimes, Object[] initializerValues) throws ClassNotFoundException, IllegalAccessException,
			InstantiationException, NoSuchMethodException, InvocationTargetException {
		if (methodName.contains(".")) {
			String target[] = splitDotted(methodName);

			if (fullClsName.toLowerCase().contains(target[1] + "." + target[2])) {
				methodName = target[3];
			} else {
				return null;
			}
		}

		Object instance = null;
		Object result = null;

		Class cls = Class.forName(fullClsName);

		Method methods[] = cls.getMethods();
		// The name scan only confirms a method exists. The overload actually called is then picked
		// by getMethod with argPrimes.
		for (Method m : methods) {
			if (m.getName().equals(methodName)) {

				LogHelper.info(methodName);

				instance = instances.get(fullClsName);

				// Initializer arguments are used only on first creation; later calls reuse the
				// cached instance whatever constructor values they pass.
				if (instance == null) {

					if (initializerPrimes == null || initializerPrimes.length == 0) {
						instance = cls.getConstructor().newInstance();
					} else {
						instance = cls.getConstructor(initializerPrimes).newInstance(initializerValues);
					}

					instances.put(fullClsName, instance);
				}

				if (instance instanceof CommonWebInterface) {

					// Unlike construction, the activity and web view are set again on every call
					// that passes initializer values.
					if (initializerPrimes != null && initializerPrimes.length != 0) {
						CommonWebInterface webInstance = (CommonWebInterface) instance;

						webInstance.setActivity((Activity) initializerValues[0]);
						webInstance.setWebview((WebView) initializerValues[1]);

					}

				}

				if (argPrimes == null || argPrimes.length == 0) {
					Method method = cls.getMethod(methodName);
					result = method.invoke(instance);

				} else {
					Method method = cls.getMethod(methodName, argPrimes);
					result = method.invoke(instance, argValues);
				}

				break;
			}
		}

		return result;
	}

	private ClassManager() {
		instances = new HashMap();
	}

	/**
	 * Searches in two passes and returns the first match in manifest order. The first pass checks
	 * whether the simple name contains clsName, ignoring case, so "main" matches
	 * "com.x.MainActivity". The second pass checks the full name. Returns null if nothing matches.
	 */
	public static Class getClass(Context context, String clsName) {

		ActivityInfo[] ai = null;
		Class cls = null;

		try {
			ai = context.getPackageManager().getPackageInfo(context.getPackageName().toString(), PackageManager.GET_ACTIVITIES).activities;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		for (ActivityInfo info : ai) {
			String simpleNm[] = info.name.split("\\.");

			if (simpleNm[simpleNm.length - 1].toUpperCase().contains(clsName.toUpperCase())) {
				try {
					return Class.forName(info.name);
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
		}

		if (cls == null) {
			for (ActivityInfo info : ai) {
				if (info.name.toUpperCase().contains(clsName.toUpperCase())) {
					try {
						return Class.forName(info.name);
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
				}
			}
		}

		return cls;
	}

	public static ClassManager getInstance() {
		if (instance == null) {
			synchronized (ClassManager.class) {
				if (instance == null) {
					instance = new ClassManager();
				}
			}
		}
		return instance;
	}
}
