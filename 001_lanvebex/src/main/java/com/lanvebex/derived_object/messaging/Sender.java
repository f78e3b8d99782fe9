/*
 * Sends MessageWrapper messages as protobuf bytes, tagged with the pod id, to a per-pod queue,
 * with one subclass per message kind. A constructor opens the connection, session and producer
 * through doOpen. Instances come only from the static builders, which go through buildSender and a
 * per-subclass attempt counter. sendMessage writes one message and, if that fails, closes, reopens
 * with the stored configuration and sends once more. The reps subclass also keeps one shared
 * instance, handed out by a synchronized method.
 */
package com.lanvebex.derived_object.messaging;

import com.lanvebex.derived_object.communication.ISender;
import com.lanvebex.derived_object.messaging.exception.LoginMessagingException;
import com.lanvebex.derived_object.messaging.exception.MessagingException;
import com.lanvebex.infra.cloud.messaging.MessageBusClient;

import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.BytesMessage;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.naming.NamingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for senders writing MessageWrapper messages as protobuf bytes to a messaging queue.
 */
public abstract class Sender implements ISender, ExceptionListener {

	protected static final Logger logger = LoggerFactory.getLogger(Sender.class);

	private MessageBusClient client;
	protected Session session;
	protected MessageProducer producer;

	/**
	 * Kept so sendMessage can reopen with the same settings and stamp the pod id on every message.
	 */
	private final MessagingConf msgConf;

	/**
	 * The attempt number only appears in log lines; sendMessage passes -1 for its reopen. On
	 * failure, close runs on whatever was already opened, and its own failure is added as
	 * suppressed to the original one.
	 */
	private void doOpen(MessagingConf msgConf, final int attempt) throws LoginMessagingException {
		try {
			final String queueName = getQueueName(msgConf.podid);
			logger.info("Init Sender messaging, attempt: {}, msgConf: {}, queue {}", attempt,msgConf.toString(), queueName);
			client = new MessageBusClient(msgConf.messagingURL, msgConf.messagingUser, msgConf.messagingCredential);
			client.startConnection();
			client.getConnection().setExceptionListener(this);
			session = client.createSession();
			producer = session.createProducer(session.createQueue(queueName));
		} catch (JMSException | NamingException e) {
			logger.error("Couldn't init messaging, attempt: {}, msgConf: {}", attempt,msgConf.toString(), e);
			// A connection already started is not left open.
			try {
				close();
			} catch (SenderException e1) {
				e.addSuppressed(e1);
			}
			throw new LoginMessagingException(e);

		}

	}

	/**
	 * Protected, and every subclass constructor is private, so new senders come only from the
	 * static builders.
	 */
	protected Sender(MessagingConf msgConf, final int attempt) throws LoginMessagingException {

		this.msgConf = msgConf;
		doOpen(msgConf, attempt);
	}

	/**
	 * Build attempts are numbered 0 to 4; number 5 or above is refused.
	 */
	public static final int MAX_INIT_ATTEMPT = 5;

	interface CreateNewSender{
		Sender create(MessagingConf msgConf, final int attempt_id) throws LoginMessagingException;
	}

	/**
	 * Each call takes the next number from the shared counter. A successful create resets it to 0,
	 * while a failed create leaves it raised. Example: five failed builds use ids 0 to 4; from the
	 * sixth call on, every call throws without trying to connect, since only a success resets the
	 * counter.
	 */
	protected static Sender buildSender(MessagingConf msgConf, AtomicInteger attemptId, 
			CreateNewSender createNewSender) throws MessagingException
	{

		int id=attemptId.getAndIncrement();

		if(id  < MAX_INIT_ATTEMPT  )
		{	
			final Sender snd=createNewSender.create(msgConf,id);
			attemptId.set(0);
			return snd;
		}
		else
		{
			logger.error("Couldn't init messaging, MAX_INIT_ATTEMPT: {} reached",MAX_INIT_ATTEMPT);
			throw new MessagingException("Couldn't init messaging, MAX_INIT_ATTEMPT: " + MAX_INIT_ATTEMPT + " reached"); 
		}


	}

	/**
	 * Called from doOpen while the constructor runs; each subclass returns a MessagingQueue name
	 * for the given podid.
	 */
	protected abstract String getQueueName(final String podid);


	/**
	 * The body is the wrapper's protobuf bytes, and the pod id goes in the string property named
	 * by PODID_STRING_PROPERTY.
	 */
	private void doSend(MessageWrapper msg) throws JMSException {
		BytesMessage bytesMessage = session.createBytesMessage();
		bytesMessage.writeBytes(msg.toProtoBytes());
		bytesMessage.setStringProperty(MessagingConf.PODID_STRING_PROPERTY, msgConf.podid);
		producer.send(bytesMessage);
	}

	@Override
	public void sendMessage(MessageWrapper msg) throws SenderException {		
		try {
			doSend(msg);
		} catch (JMSException e) {
			logger.error("Couldn't create or send object message: ",e);
			logger.info("Will try resetting the session and send again...");
			// If close itself fails, its SenderException leaves the method here and no resend is
			// tried.
			close();			
			try {
				// Only one reopen and one resend are made; the -1 marks this attempt in the log
				// and leaves the builder counters alone.
				doOpen(msgConf, -1);
				doSend(msg);
			}  catch (Exception e1) {
				logger.info("Resend failed...");
				throw new SenderException(e1);
			}

		} 

	}

	@Override
	public void close() throws SenderException {
		try {
			if (producer != null) {
				producer.close();
			}
			if (session != null) {
				session.close();
			}
			if (client != null) {
				client.closeConnection();
			}
		} catch (JMSException e) {
			logger.error("Close failed: {}", e);
			// Closing the connection also closes its session and producer.
			try {
				if (client != null) {
					client.closeConnection();
				}
			} catch (JMSException e1) {
				e.addSuppressed(e1);
			}
			throw new ISender.SenderException(e);
		}
	}

	@Override
	public void onException(JMSException e) {
		logger.error("Messaging failed: {}", e);
	}

	// ********************************************************************************************************************************************************************************
	// * CONCRETE CLASSES
	// ********************************************************************************************************************************************************************************
	//
	// Needed because senders should send MessageWrapper.ForReps or ForAssembly

	public static class ForReps extends Sender implements ISender.ForReps {

		private ForReps(MessagingConf msgConf, final int attempt) throws LoginMessagingException {
			super(msgConf, attempt);
		}

		@Override
		protected String getQueueName(final String podid) {
			return MessagingQueue.ForRepsQ.name(podid);
		}

		/**
		 * One counter per subclass, shared by every caller that builds this kind of sender.
		 */
		private static final AtomicInteger attempt_id = new AtomicInteger(0);

		private static ISender.ForReps INSTANCE=null;

		public static ISender.ForReps buildRepSender(MessagingConf msgConf) throws MessagingException
		{
			return (ISender.ForReps) buildSender(msgConf,attempt_id,new CreateNewSender() {			
				@Override
				public Sender create(MessagingConf msgConf,final int attempt_id) throws LoginMessagingException {
					return new Sender.ForReps(msgConf, attempt_id);
				}
			});
		}


		@Override
		public void sendMessageToRepQueue(MessageWrapper.ForReps msg) throws SenderException {
			super.sendMessage(msg);
		}


		/**
		 * With the limit at 0, the check below is true on every call (0 >= 0), so each call closes
		 * the previous instance and builds a new one, and the counter never goes above 0.
		 */
		private static final int MAX_CALLS_SAME_INSTANCE = 0;

		private static int CURRENT_CALLS_SAME_INSTANCE=0;


		/**
		 * Synchronized on the class, so callers of this method build one at a time. A
		 * SenderException from closing the old instance propagates before any new build.
		 */
		public synchronized static ISender.ForReps buildRepSenderIfNeededElseReturnStaticSenderInstance(MessagingConf msgConf) throws MessagingException, SenderException
		{

			if(INSTANCE == null || CURRENT_CALLS_SAME_INSTANCE>=MAX_CALLS_SAME_INSTANCE)
			{
				if(INSTANCE!=null)
				{
					INSTANCE.close();
					CURRENT_CALLS_SAME_INSTANCE=0;
				}

				INSTANCE= buildRepSender(msgConf);
			}else
			{
				CURRENT_CALLS_SAME_INSTANCE++;
			}

			return INSTANCE;

		}




	}

	public static class ForAssemblies extends Sender implements ISender.ForAssemblies {

		private ForAssemblies(MessagingConf msgConf, final int attempt) throws LoginMessagingException {
			super(msgConf, attempt);
		}

		@Override
		protected String getQueueName(final String podid) {
			return MessagingQueue.ForAssembliesQ.name(podid);
		}

		@Override
		public void sendMessageToAssemblyQueue(MessageWrapper.ForAssemblies msg) throws SenderException {
			super.sendMessage(msg);
		}

		/**
		 * Separate from the reps counter, so failed builds of one kind do not use up the attempts
		 * of another.
		 */
		private static final AtomicInteger attempt_id=new AtomicInteger(0);

		public static ISender.ForAssemblies buildAssemblySender(MessagingConf msgConf) throws MessagingException
		{
			return (ISender.ForAssemblies) buildSender(msgConf,attempt_id,new CreateNewSender() {			
				@Override
				public Sender create(MessagingConf msgConf,final int attempt_id) throws LoginMessagingException {
					return new Sender.ForAssemblies(msgConf, attempt_id);
				}
			});
		}

	}
	
	public static class ForAssembliesRetry extends Sender implements ISender.ForAssembliesRetry {

		private ForAssembliesRetry(MessagingConf msgConf, final int attempt) throws LoginMessagingException {
			super(msgConf, attempt);
		}

		@Override
		protected String getQueueName(final String podid) {
			return MessagingQueue.ForAssembliesRetryQ.name(podid);
		}

		@Override
		public void sendMessageToAssemblyRetryQueue(MessageWrapper.ForAssembliesRetry msg) throws SenderException {
			super.sendMessage(msg);
		}

		/**
		 * Its own counter, apart from the reps and assemblies builders.
		 */
		private static final AtomicInteger attempt_id=new AtomicInteger(0);

		public static ISender.ForAssembliesRetry buildAssemblyRetrySender(MessagingConf msgConf) throws MessagingException
		{
			return (ISender.ForAssembliesRetry) buildSender(msgConf,attempt_id,new CreateNewSender() {			
				@Override
				public Sender create(MessagingConf msgConf,final int attempt_id) throws LoginMessagingException {
					return new Sender.ForAssembliesRetry(msgConf, attempt_id);
				}
			});
		}

	}

} // end of class
