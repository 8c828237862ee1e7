/*
 * Decides at class load whether the app runs under the Good Dynamics SDK, based on a campaign id
 * of "gd". It also keeps a shared authorized flag that starts true only in unsecured mode.
 * initGoodDynamics reaches the SDK purely by reflection, registers a dynamic proxy as its state
 * listener, then initializes it with the activity. The proxy sets the flag on authorize events,
 * clears it on lock and wipe events, and forwards each of these to the caller's listener.
 * Reflection failures, such as absent SDK classes, are printed and swallowed.
 */
package com.torrofen.printservice.security;

import android.app.Activity;

import com.torrofen.printservice.PrinterManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class GoodDynamicsHelper {

	public static interface GoodDynamicsListener {
		public void onWiped();
		public void onLocked();
		public void onAuthorized();
	}
	enum SecurityMode {
		UNSECURED, GOOD_DYNAMICS
	}
	/**
	 * Evaluated once; a null campaign id would fail class initialization here.
	 */
	private static final SecurityMode mode = PrinterManager.getCampaignId().equals("gd") ? SecurityMode.GOOD_DYNAMICS : SecurityMode.UNSECURED;
	private static Object gdInstance;
	private static boolean authorized = (GoodDynamicsHelper.mode.equals(SecurityMode.UNSECURED));

	public static boolean isGoodDynamics() {
		return GoodDynamicsHelper.mode.equals(SecurityMode.GOOD_DYNAMICS);
	}

	public static void initGoodDynamics(final Activity activity, final GoodDynamicsListener listener) {
		// an authorization during activityInit reaches the listener through the state listener alone
		final boolean wasAuthorized = GoodDynamicsHelper.authorized;
		try {
			Class<?> gdClass = Class.forName("com.good.gd.GDAndroid");
			Method getInstance = gdClass.getMethod("getInstance");
			Class<?> gdListenerClass = Class.forName("com.good.gd.GDStateListener");
			Object gdHandler = Proxy.newProxyInstance(gdListenerClass.getClassLoader(), new Class[] { gdListenerClass }, new InvocationHandler() {
				@Override
				public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
					Object result = null;
					if (method.getName().equals("hashCode")) {
						// Object methods are answered on the proxy itself, by identity, so the
						// proxy can be hashed and compared without reaching the SDK.
						result = new Integer(System.identityHashCode(proxy));
					} else if (method.getName().equals("equals")) {
						result = (proxy == args[0] ? Boolean.TRUE : Boolean.FALSE);
					} else if (method.getName().equals("toString")) {
						result = proxy.getClass().getName() + '@' + Integer.toHexString(proxy.hashCode());
					} else if (method.getName().equals("onAuthorized")) {
						GoodDynamicsHelper.authorized = true;
						if (null != listener) {
							listener.onAuthorized();
						}
					} else if (method.getName().equals("onLocked")) {
						GoodDynamicsHelper.authorized = false;
						if (null != listener) {
							listener.onLocked();
						}
					} else if (method.getName().equals("onUpdateConfig") || method.getName().equals("onUpdatePolicy") || method.getName().equals("onUpdateServices")) {
					} else if (method.getName().equals("onWiped")) {
						GoodDynamicsHelper.authorized = false;
						if (null != listener) {
							listener.onWiped();
						}
					} else {
						try {
							result = method.invoke(proxy, args);
						} catch (Throwable e) {
							throw e;
						}
					}
					return result;
				}
			});
			gdInstance = getInstance.invoke(null);
			gdClass.getMethod("setGDStateListener", gdListenerClass).invoke(gdInstance, gdHandler);
			gdClass.getMethod("activityInit", Activity.class).invoke(gdInstance, activity);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
			// In unsecured mode the flag starts true. Unless an SDK event clears it during
			// activityInit, the listener gets onAuthorized here, even when the SDK classes can't
			// be found.
			if (wasAuthorized && GoodDynamicsHelper.authorized && null != listener) {
			listener.onAuthorized();
		}
	}
}
