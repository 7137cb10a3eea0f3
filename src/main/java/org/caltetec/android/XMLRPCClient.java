package org.caltetec.android;

import android.content.Context;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

/**
 * XML-RPC client for one server, calling it over HTTP with Apache XML-RPC. Structs come back as
 * HashMap, arrays as Object[] and dateTime as java.util.Date.
 */
public class XMLRPCClient {
	private final XmlRpcClient mClient = new XmlRpcClient();

	public XMLRPCClient(Context context, String uri, String username, String password) {
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		try {
			config.setServerURL(new URL(uri));
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(e);
		}
		config.setBasicUserName(username);
		config.setBasicPassword(password);
		mClient.setConfig(config);
	}

	/**
	 * A fault's message carries its code, e.g. "Fault 403: Incorrect username or password.".
	 */
	public Object call(String method, Object[] params) throws XMLRPCException {
		try {
			return mClient.execute(method, params);
		} catch (XmlRpcException e) {
			throw new XMLRPCException("Fault " + e.code + ": " + e.getMessage(), e);
		}
	}
}
