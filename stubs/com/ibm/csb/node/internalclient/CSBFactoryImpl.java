package com.ibm.csb.node.internalclient;

import com.ibm.csb.client.CSBException;
import com.ibm.csb.client.CSBFactory;
import com.ibm.csb.client.Message;
import com.ibm.csb.client.Session;

import java.util.Properties;

/**
 * STAND-IN for the node's internal-client factory, which the CSB node provides and which is not
 * part of this repository. A local session here is a client session on the node at the given
 * address, made through the client's own factory; the node assigns its client id.
 */
public class CSBFactoryImpl extends CSBFactory {

	private final CSBFactory _client = new com.ibm.csb.client.impl.CSBFactoryImpl();

	@Override
	public Message createMessage() {
		return _client.createMessage();
	}

	@Override
	public Session createSession() throws CSBException {
		return _client.createSession();
	}

	@Override
	public Session createSession(Properties properties) throws CSBException {
		return _client.createSession(properties);
	}

	@Override
	public Session createSession(String node_addr, int node_port, Properties properties) throws CSBException {
		return _client.createSession(node_addr, node_port, properties);
	}

	@Override
	public Session createLocalSession(String clientId, String node_addr, int node_port, Properties properties)
			throws CSBException {
		return _client.createSession(node_addr, node_port, properties);
	}
}
