/*
 * Builds the names of the reps, assembly and assembly-retry queues from a pod id, with one nested
 * class per queue. Each name is prefix, pod id and suffix joined, unless the dev flag in
 * ENV_VARIABLES is on. In that case a fixed test name is returned and the pod id is ignored.
 */
package com.lanvebex.derived_object.messaging;

import com.lanvebex.derived_object.ENV_VARIABLES;

/**
 * The constants and methods for our queues
 */
public class MessagingQueue {

	public static final class ForRepsQ {
		private static final String thbQueuePrefix = "3DSpace.";
		private static final String thbQueueSuffix = ".MID.THBqueue";
		private static final String thbQueueNameDEV = "Notification_All.THBQueue.testDestination.private";

		/**
		 * Example: podid p7 gives the prefix, then p7, then .MID.THBqueue; a null podid becomes
		 * the text null inside the name.
		 */
		public static String name(final String podid) {
			return ENV_VARIABLES.FORCE_DEV_QUEUE_FOR_MESSAGING.isEnabled ? thbQueueNameDEV : thbQueuePrefix + podid + thbQueueSuffix;
		}
	}// class ForRepsQ

	public static class ForAssembliesQ {
		private static final String assemblyQueuePrefix = "3DSpace.";
		private static final String assemblyQueueSuffix = ".MID.Assemblyqueue";
		private static final String assemblyQueueNameDEV = "Notification_All.AssemblyQueue.testDestination.private";

		public static String name(final String podid) {
			return ENV_VARIABLES.FORCE_DEV_QUEUE_FOR_MESSAGING.isEnabled ? assemblyQueueNameDEV : assemblyQueuePrefix + podid + assemblyQueueSuffix;
		}
	} // class ForAssembliesQ

	public static class ForAssembliesRetryQ {
		
		/**
		 * Differs from the assemblies prefix only by the trailing retry_, and the suffix is the
		 * same.
		 */
		private static final String assemblyRetryQueuePrefix = "3DSpace.retry_";
		private static final String assemblyRetryQueueSuffix = ".MID.Assemblyqueue";
		/**
		 * Same text as the assemblies dev name, so with the dev flag on, retry and regular
		 * assembly traffic share one queue.
		 */
		private static final String assemblyRetryQueueNameDEV = "Notification_All.AssemblyQueue.testDestination.private";

		public static String  name(final String podid){
			return ENV_VARIABLES.FORCE_DEV_QUEUE_FOR_MESSAGING.isEnabled ? assemblyRetryQueueNameDEV : assemblyRetryQueuePrefix + podid + assemblyRetryQueueSuffix;
		}

	} // class ForAssembliesRetryQ
}
