/*
 * Stand-in for the message-bus client library that Client and Sender call. It holds only the
 * members they use and hands the work to ActiveMQ: a connection factory looked up for the url
 * through ActiveMQ's JNDI initial context, and one connection for the user and credential.
 * With the url vm://localhost?broker.persistent=false the broker runs inside the JVM.
 */
package com.lanvebex.infra.cloud.messaging;

import java.util.Properties;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class MessageBusClient {

	private static final String INITIAL_CONTEXT_FACTORY = "org.apache.activemq.jndi.ActiveMQInitialContextFactory";
	private static final String CONNECTION_FACTORY_NAME = "ConnectionFactory";

	private final Connection connection;

	public MessageBusClient(String url, String user, String credential) throws JMSException, NamingException {
		final Properties env = new Properties();
		env.put(Context.INITIAL_CONTEXT_FACTORY, INITIAL_CONTEXT_FACTORY);
		env.put(Context.PROVIDER_URL, url);
		final Context ctx = new InitialContext(env);
		try {
			final ConnectionFactory factory = (ConnectionFactory) ctx.lookup(CONNECTION_FACTORY_NAME);
			connection = factory.createConnection(user, credential);
		} finally {
			ctx.close();
		}
	}

	public Connection getConnection() {
		return connection;
	}

	public void startConnection() throws JMSException {
		connection.start();
	}

	/**
	 * A session that is not transacted and acknowledges automatically.
	 */
	public Session createSession() throws JMSException {
		return createSession(null, false, Session.AUTO_ACKNOWLEDGE);
	}

	/**
	 * A null connection means the connection of this client.
	 */
	public Session createSession(Connection on, boolean transacted, int acknowledgeMode) throws JMSException {
		return (on != null ? on : connection).createSession(transacted, acknowledgeMode);
	}

	public void closeConnection() throws JMSException {
		connection.close();
	}
}
