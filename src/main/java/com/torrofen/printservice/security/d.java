/*
 * Extends ApacheRequest so that logResponse sets up an HTTP client class loaded by name through
 * reflection rather than one compiled in. The factory in Request creates it with a null context,
 * so getUserAgent returns null and no User-Agent header is set. logResponse creates the client
 * once, keeps it, and applies the inherited timeout to its parameters through reflection. Every
 * failure is printed and swallowed.
 */
package com.torrofen.printservice.security;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.http.params.CoreConnectionPNames;

public class d extends ApacheRequest {

	/**
	 * Created lazily by logResponse and reused on later calls.
	 */
	private Object gdClient;
	
	protected d(){
		super(null);
	}

	@Override
	public void logResponse() {
		super.logResponse();
		try {
			// check that the Good Dynamics class com.good.gd.net.GDHttpClient is available
			Class<?> gdHttpClient = Class.forName("com.good.gd.net.GDHttpClient");
			if (gdClient == null) {
				// The class needs a public no-argument constructor; a missing class or constructor
				// is caught below and leaves gdClient null.
				gdClient = gdHttpClient.getConstructor().newInstance();
			}
			configureGdClient(gdClient);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void configureGdClient(Object gdClient) {
		try {
			// use Good Dynamics class com.good.gd.net.GDHttpClient, and methods of its instance,
			// implemented without direct reference to com.good.gd.*
			Class<?> gdHttpClientClass = Class.forName("com.good.gd.net.GDHttpClient");
			Method getParamsMethod = gdHttpClientClass.getMethod("getParams");
			Object gdHttpParams = getParamsMethod.invoke(gdClient);
			
			Class<?> gdHttpParamsClass = Class.forName("com.good.gd.apache.http.params.BasicHttpParams");
			Method setParameterMethod = gdHttpParamsClass.getMethod("setParameter", new Class<?>[]{String.class, Object.class});
			// Both timeouts get the same millisecond value, autoboxed to Integer in the argument
			// array.
			setParameterMethod.invoke(gdHttpParams, new Object[]{CoreConnectionPNames.CONNECTION_TIMEOUT, timeout});
			setParameterMethod.invoke(gdHttpParams, new Object[]{CoreConnectionPNames.SO_TIMEOUT, timeout});
			
			Class<?> gdHttpUriRequestClass = Class.forName("com.good.gd.apache.http.client.methods.HttpUriRequest");
			Class<?> gdHttpClientInterface = Class.forName("com.good.gd.apache.http.client.HttpClient");
			// The returned method is not kept; if the interface or method is absent, the lookup
			// throws and the exception is printed.
			gdHttpClientInterface.getMethod("execute", gdHttpUriRequestClass);
			
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void disconnect() {
		super.disconnect();
	}
	
}
