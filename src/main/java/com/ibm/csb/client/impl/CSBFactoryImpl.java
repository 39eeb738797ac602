/*
 * Concrete factory that CSBFactory's static block loads by class name. It builds MessageImpl
 * messages and remote sessions over a socket address. The no-argument and Properties-only
 * createSession overloads both end in the address-and-port one, taking the node endpoint from
 * Util. Local sessions are handed to a second factory, loaded reflectively by name, whose
 * createLocalSession does the work.
 */
package com.ibm.csb.client.impl;

import com.ibm.csb.client.CSBException;
import com.ibm.csb.client.CSBFactory;
import com.ibm.csb.client.Message;
import com.ibm.csb.client.Session;

import compose.csb.Util;

import java.net.InetSocketAddress;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides access to the Client interface of CSB
 */

public class CSBFactoryImpl extends CSBFactory {
	private static final String CSB_FACTORY_CLASS_INT_CLIENT = "com.ibm.csb.node.internalclient.CSBFactoryImpl";
	

	@Override
	public Message createMessage() {
		return new MessageImpl();
	}

	@Override
	public Session createSession() throws CSBException {
		// Passes null properties; the session construction below never reads the properties
		// argument.
		return createSession(null);
	}

	@Override
	public synchronized Session createSession(Properties properties) throws CSBException {
		// Endpoint has the form "address:port"
		String endpoint = Util.getCSBEndpoint();
		// Endpoint "host:5000" yields address "host" and port 5000. A value without a colon makes
		// index 1 throw ArrayIndexOutOfBoundsException, and a non-numeric port throws
		// NumberFormatException; neither is wrapped in CSBException.
		String address  = endpoint.split(":")[0];
		int port = Integer.parseInt(endpoint.split(":")[1]);
		return createSession(address, port, properties);
	}

	@Override
	public synchronized Session createSession(String address, int port, Properties properties) throws CSBException {
		Logger logger = LoggerFactory.getLogger(CSBFactoryImpl.class);
		Session session = null;

		try {
			System.out.println("Creating sessionImpl with " + address + ":" + port);
			// Only CSBInternalException from SessionImpl is wrapped as CSBException; other runtime
			// failures propagate unchanged.
			session = new SessionImpl(new InetSocketAddress(address, port));
		} catch (CSBInternalException e) {
			logger.error("Failed to create CSB session", e);
			throw new CSBException(e);
		}
		
		logger.info("CSBFactoryImpl created CSB session: " + session.getSessionID().toString());
		logger.info("CSB version: " + CsbClientConstants.VERSION);
		
		
		return session;
	}

	@Override
	public Session createLocalSession(String clientId, String address, int port, Properties prop)
			throws CSBException {

		Session session = null;
		Class cls;
		try {
			// Each call loads and instantiates a fresh factory; each of the three reflective
			// failures is wrapped in CSBException.
			cls = Class.forName(CSB_FACTORY_CLASS_INT_CLIENT);
			CSBFactory local_instance = (CSBFactory) cls.newInstance();
			session = local_instance.createLocalSession(clientId, address, port, prop);
		} catch (ClassNotFoundException e) {
			throw new CSBException(e);
		} catch (InstantiationException e) {
			throw new CSBException(e);
		} catch (IllegalAccessException e) {
			throw new CSBException(e);
		}

		return session;
	}

}
