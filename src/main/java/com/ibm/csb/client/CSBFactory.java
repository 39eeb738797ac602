package com.ibm.csb.client;

import java.util.Properties;

/**
 * Provides access to the Client interface of CSB
 */

public abstract class CSBFactory {
	private static final String CSB_FACTORY_CLASS_EXT_CLIENT = "com.ibm.csb.client.impl.CSBFactoryImpl";

	private static CSBFactory instance = null;

	static {
		try {
			// The implementation is loaded by name when this class initializes, so this package
			// names it only as a string.
			Class cls = Class.forName(CSB_FACTORY_CLASS_EXT_CLIENT);
			instance = (CSBFactory) cls.newInstance();
		} catch (Exception e) {
			// A load failure is only printed; instance then stays null.
			e.printStackTrace();
		}
	}

	/**
	 * Returns null if the implementation failed to load; this method itself never throws.
	 */
	public static CSBFactory getInstance() throws CSBException {
		return instance;
	}

	/**
	 * Create a message that can be sent via CSB
	 */
	public abstract Message createMessage();

	/**
	 * Creates a Session object.
	 * 
	 * @throws CSBException
	 */
	public abstract Session createSession() throws CSBException;

	/**
	 * Creates a Session object.
	 * 
	 * @param properties
	 *            properties for the session
	 * @throws CSBException
	 */
	public abstract Session createSession(Properties properties)
			throws CSBException;

	/**
	 * Creates a Session object on the CSB node at the given address.
	 * 
	 * @param node_addr
	 *            The address of the CSB node to which to connect
	 * @param node_port
	 *            The port of the CSB node to which to connect
	 * @param properties
	 *            Properties for creating a session
	 * @throws CSBException
	 */
	public abstract Session createSession(String node_addr, int node_port,
			Properties properties) throws CSBException;

	/**
	 * Creates a Session object: For internal clients (clients that reside
	 * within the same address space as an CSB node).
	 * 
	 * @param clientId
	 *            Unique ID of the client
	 * @param node_addr
	 *            The address of the CSB node to which to connect
	 * @param node_port
	 *            The port of the CSB node to which to connect
	 * @param properties
	 *            Properties for creating a session
	 * @throws CSBException
	 */
	public abstract Session createLocalSession(String clientId, String node_addr,
			int node_port, Properties properties) throws CSBException;

}
