/*
 * Receives MessageWrapper messages from a per-pod queue over a client-acknowledged JMS session,
 * with one subclass per message kind. The constructor opens the connection, session and consumer
 * through doOpen. Each receive blocks in doReceive, which turns an object or bytes body into a
 * wrapper, hands it to the status list when there is one, and acknowledges it. Subclasses supply
 * the queue name and the bytes decoder, and cast the result to their own wrapper type. A failed
 * broker receive closes everything, reopens with the stored configuration and tries once more.
 */
package com.lanvebex.derived_object.messaging;

import com.lanvebex.derived_object.communication.IClient;
import com.lanvebex.derived_object.logger.MQLClientSide;
import com.lanvebex.derived_object.messaging.exception.MessagingException;
import com.lanvebex.infra.cloud.messaging.MessageBusClient;
import com.lanvebex.thbbuilderclient.statusList.IStatusListWriteOnDisk;
import com.lanvebex.thbbuilderclient.statusList.StatusListException;
import com.google.protobuf.InvalidProtocolBufferException;

import javax.jms.BytesMessage;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.Session;
import javax.naming.NamingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Client implements ExceptionListener, IClient {

	static final Logger logger = LoggerFactory.getLogger(Client.class);
	
	/**
	 * Option string appended to every queue name the subclasses build, asking for a consumer
	 * prefetch size of one.
	 */
	public static final String CONSUMER_OPTS = "?consumer.prefetchSize=1";

	private MessageBusClient client;
	private Session session;
	private MessageConsumer consumer;
	/**
	 * Null for the retry client, in which case doReceive acknowledges each message without storing
	 * it.
	 */
	public final IStatusListWriteOnDisk islw;
	private final MessagingConf msgConf;
	
	private void doOpen(final MessagingConf conf) throws JMSException, NamingException {

		client = new MessageBusClient(conf.messagingURL, conf.messagingUser, conf.messagingCredential);
		try {
			client.getConnection().setExceptionListener(this);
			client.startConnection();
			session = client.createSession(null, false, Session.CLIENT_ACKNOWLEDGE);
			
			Queue queue = session.createQueue(getQueueName(conf.podid));
			consumer = session.createConsumer(queue);
		} catch (JMSException e) {
			// the started connection is not left open
			client.closeConnection();
			throw e;
		}
		
	}
	
	public Client(final MessagingConf msgConf, IStatusListWriteOnDisk islw) throws JMSException, NamingException {
		// Must be assigned before doOpen, because the subclasses' getQueueName reads msgConf.podid
		// while this constructor is still running.
		this.msgConf = msgConf;
		this.islw = islw;
		doOpen(msgConf);
	}

	/**
	 * Only a failure of consumer.receive itself reaches the JMSException branch, since doReceive
	 * wraps everything inside its try. It triggers one reopen and one more receive, and any
	 * failure there becomes a ClientException.
	 */
	protected MessageWrapper receive() throws ClientException {
		try {
			return doReceive();
		} catch (MessagingException e) {
			throw new ClientException(e);
		} catch (JMSException e) {
			logger.error("Couldn't receive object message: ",e);
			logger.info("Will try resetting the session and receive again...");
			try {
				try {
					close();
				} catch (JMSException e2) {
					// the connection is closed all the same, so the reopen goes on
					e.addSuppressed(e2);
				}
				doOpen(msgConf);
				return doReceive();
			} catch (Exception e1) {
				logger.info("Rereceive failed...");
				throw new ClientException(e1);
			}
			
		}	
	}

	private  MessageWrapper doReceive() throws JMSException, MessagingException {
		MessageWrapper receivedMessage = null;
		MQLClientSide.log.logger.info("About to call receive ...");
		// This call sits outside the try below, so a JMSException here causes a reset in receive.
		// A null result falls to the else branch, where toString throws, so it ends as a
		// MessagingException.
		Message message = consumer.receive();
		// Set only once the message is stored, or there is no status list, and acknowledged; the
		// finally block reads it to decide on a fallback acknowledge.
		boolean alldone = false;

		try {
			if (message instanceof ObjectMessage) {

				receivedMessage = (MessageWrapper) ( (ObjectMessage) message).getObject();

			} else if (message instanceof BytesMessage) {
				
				byte[] contents =
						new byte[(int) ((BytesMessage) message).getBodyLength()];
				( (BytesMessage) message).readBytes(contents);
				receivedMessage = receiveBytes(contents);

			} else {
				throw new Exception("Unexpected message : " + message.toString());
			}			

			MQLClientSide.log.logger.info("Received message {} from the messaging queue (tenant {} redelivered {}).", 
					new Object[] {receivedMessage.id, receivedMessage.tenant,  message.getJMSRedelivered()});

			// Store in Status list : if fails, we let it go (no further handling)
			try {
				
				// A failure here is logged and swallowed, so the message is still returned. On its
				// first delivery it is left unacknowledged, so the broker may deliver it again.
				if(islw!=null)
					this.islw.submit(receivedMessage);
				message.acknowledge();
				alldone = true;
			} catch (Exception e) {
				if (e instanceof StatusListException) 
					MQLClientSide.log.logger.error("Retry list : insertion fails for msg id {} :", receivedMessage.id, e );
				else
					MQLClientSide.log.logger.error("Retry list : unexpected exception for msg id {} :", receivedMessage.id, e);
			} finally {
				// A redelivered message that still could not be stored is acknowledged anyway
				if (!alldone && message.getJMSRedelivered()) {
					// Example: the first delivery fails to store and stays unacknowledged; the
					// redelivery fails too, getJMSRedelivered is true, and it is acknowledged
					// here, so storing is not retried past a redelivery.
					MQLClientSide.log.logger.info("Insertion failed twice for msg id {} , acking...", receivedMessage.id);
					message.acknowledge();
				}
			}
			
		} catch (InstantiationError | Exception e) {
			MQLClientSide.log.logger.error("Failed to read message from queue : ", e);
			throw new MessagingException(e.getMessage());
		} 
		return receivedMessage;
	}

	protected abstract MessageWrapper receiveBytes(byte[] contents) throws JMSException, InvalidProtocolBufferException ;

	protected abstract String getQueueName(String podid);

	

	/**
	 * An exception from consumer.close skips session.close, but the finally block still closes the
	 * connection.
	 */
	public void close() throws JMSException {
		try {
			if (consumer != null)
				consumer.close();
			if (session != null)
				session.close();
		} finally {
			// closing the connection also closes its session and consumer
			if (client != null)
				client.closeConnection();
		}
	}

	@Override
	public void onException(JMSException e) {
		logger.error("Messaging failed: {}",e);
	}
	
	// ********************************************************************************************************************************************************************************
	// * CONCRETE CLASSES
	// ********************************************************************************************************************************************************************************
	//
	// These classes are needed because they implement the receives of the different kinds of MessageWrapper.
	// We can't make it general because then we can't name it with the more specific names (e.g. MessageWrapper.ForReps)
	//

	public static class ForReps extends Client implements IClient.ForReps {
		
		public ForReps (MessagingConf.ForReps msgConf,IStatusListWriteOnDisk islw) throws JMSException, NamingException {
			super(msgConf,islw);
		}
		
		@Override
		public MessageWrapper.ForReps receiveFromRepQueue() throws ClientException  {
			// The cast holds for bytes bodies, which receiveBytes decodes as
			// MessageWrapper.ForReps; an object body of another wrapper kind fails here with
			// ClassCastException, outside receive's handling.
			return (MessageWrapper.ForReps) receive();
		}

		@Override
		protected MessageWrapper receiveBytes(byte[] contents) throws JMSException, InvalidProtocolBufferException{
			return MessageWrapper.ForReps.fromProtoBytes(contents);
		}

		@Override
		protected String getQueueName(String podid) {
			// The podid argument is not read; the name comes from the stored configuration.
			return MessagingQueue.ForRepsQ.name(super.msgConf.podid)+CONSUMER_OPTS;
		}

	}

	public static class ForAssemblies extends Client implements IClient.ForAssemblies {

		public ForAssemblies (MessagingConf.ForAssemblies msgConf, IStatusListWriteOnDisk islw) throws JMSException, NamingException {
			super(msgConf,islw);
		}
		
		@Override
		public MessageWrapper.ForAssemblies receiveFromAssemblyQueue() throws ClientException {
			return (MessageWrapper.ForAssemblies) receive();
		}

		@Override
		protected MessageWrapper receiveBytes(
				byte[] contents) throws JMSException, InvalidProtocolBufferException {
			return MessageWrapper.ForAssemblies.fromProtoBytes(contents);
		}

		@Override
		protected String getQueueName(String podid) {
			return MessagingQueue.ForAssembliesQ.name(super.msgConf.podid)+CONSUMER_OPTS;
		}
	}
	
	public static class ForAssembliesRetry extends Client implements IClient.ForAssembliesRetry {
		
		public ForAssembliesRetry(MessagingConf.ForAssemblies msgConf) throws JMSException, NamingException {
			// Built with no status list, so messages from the retry queue are acknowledged as soon
			// as they are read.
			super(msgConf, null);
		}
		
		@Override
		public MessageWrapper.ForAssembliesRetry receiveFromAssemblyRetryQueue() throws ClientException {
			return (MessageWrapper.ForAssembliesRetry) receive();
		}

		@Override
		protected MessageWrapper receiveBytes(byte[] contents) {
			return MessageWrapper.ForAssembliesRetry.fromProtoBytes(contents);
		}

		@Override
		protected String getQueueName(String podid) {
			return MessagingQueue.ForAssembliesRetryQ.name(super.msgConf.podid)+CONSUMER_OPTS;
		}
		
	}

	
} // end of class
