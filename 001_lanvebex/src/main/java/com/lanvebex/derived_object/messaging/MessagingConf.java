/*
 * Holds the broker URL, factory name, user, credential and pod id that Client and Sender read when
 * they open connections and name queues. All fields are final and set once in the constructor. The
 * two final subclasses add nothing but a distinct type, so a constructor can demand reps or
 * assemblies settings.
 */
package com.lanvebex.derived_object.messaging;

/**
 * Common messaging parameters for sending/receiving messages
 * 
 * There are two subclasses in the same file for reps and assembly.
 *
 */
public class MessagingConf {

	public final String messagingURL;
	public final String messagingFactory;
	public final String messagingUser;
	public final String messagingCredential;
	/**
	 * Put into queue names by MessagingQueue and, by Sender, onto every outgoing message.
	 */
	public final String podid;

	/**
	 * Name of the string property under which Sender stamps the pod id on each message it sends.
	 */
	public static final String PODID_STRING_PROPERTY = "podid";

	public MessagingConf(String messagingURL, String messagingFactory, String messagingUser, String messagingCredential,
			String podid) {
		this.messagingURL = messagingURL;
		this.messagingFactory = messagingFactory;
		this.messagingUser = messagingUser;
		this.messagingCredential = messagingCredential;
		this.podid = podid;
	}
	
	@Override
	public String toString() {
		// Null fields are appended as the text null, except the credential, which prints either
		// null or the mask.
		StringBuilder sb = new StringBuilder(1024);
		sb.append(" url: ").append(messagingURL);
		sb.append(" factory: ").append(messagingFactory);
		sb.append(" user: ").append(messagingUser);
		// the credential is masked since this text is logged
		sb.append(" credential: ").append(messagingCredential == null ? null : "****");
		sb.append(" podid: ").append(podid);
		
		return sb.toString();
	}
	
	
	// ********************************************************************************************************************************************************************************
	// * Concrete Classes
	// ********************************************************************************************************************************************************************************
	//
	// Needed because these are arguments of the rep/assy clients and senders:
	
	public static final class ForReps extends MessagingConf {
		public ForReps(String messagingURL, String messagingFactory, String messagingUser, String messagingCredential,
				String podid) {
			super(messagingURL, messagingFactory, messagingUser, messagingCredential, podid);
		}
	}
	
	public static final class ForAssemblies extends MessagingConf {
		public ForAssemblies(String messagingURL, String messagingFactory, String messagingUser, String messagingCredential,
				String podid) {
			super(messagingURL, messagingFactory, messagingUser, messagingCredential, podid);
		}
	}
}
