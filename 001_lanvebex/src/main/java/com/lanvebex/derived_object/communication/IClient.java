/*
 * Declares closeable clients that each receive from one task-list queue, plus a factory that
 * builds TaskListClient implementations from a root folder and a status sender. Failures in
 * receiving or building surface as ClientException, which wraps the underlying exception.
 */
package com.lanvebex.derived_object.communication;

import com.lanvebex.derived_object.messaging.MessageWrapper;
import com.lanvebex.derived_object.tasklist.communication.TaskListClient;
import com.lanvebex.thbbuilderclient.status.ISourceSender;

public interface IClient extends AutoCloseable {
    /**
     * Only wraps an existing Exception; there is no constructor that takes a message alone.
     */
    public static class ClientException extends Exception {
        private static final long serialVersionUID = 2627242899996206951L;

        public ClientException(Exception t) {
            super(t);
        }
    }

    interface ForReps extends IClient {
        public MessageWrapper.ForReps receiveFromRepQueue() throws ClientException;
    }

    /**
     * Delete clients receive the same MessageWrapper.ForReps type that rep clients use.
     */
    interface ForDeletes extends IClient {
        public MessageWrapper.ForReps receiveFromDeleteQueue() throws ClientException;
    }

    interface ForAssemblies extends IClient {
        public MessageWrapper.ForAssemblies receiveFromAssemblyQueue() throws ClientException;
    }

    interface ForAssembliesRetry extends IClient {
        public MessageWrapper.ForAssembliesRetry receiveFromAssemblyRetryQueue() throws ClientException;
    }

    // +--------Factory--------+

    public static class Factory {
		/**
		 * Each builder constructs a new client on every call. Reps and deletes each have a plain
		 * variant and a WithSecondRetryQueue variant, and no builder here returns
		 * ForAssembliesRetry.
		 */
		public static IClient.ForReps buildRepsTaskListClient(String rootFolder,
				ISourceSender statusSource) throws ClientException {
            return new TaskListClient.ForReps(rootFolder, statusSource);
        }

		public static IClient.ForReps buildRepsOrRetryRepsTaskListClient(String rootFolder,
				ISourceSender statusSource) throws ClientException {
            return new TaskListClient.ForRepsWithSecondRetryQueue(rootFolder, statusSource);
        }

        public static IClient.ForDeletes buildDeletesOrRetryDeletesTaskListClient(String rootFolder,
                ISourceSender statusSource) throws ClientException {
            return new TaskListClient.ForDeletesWithSecondRetryQueue(rootFolder, statusSource);
        }

        public static IClient.ForDeletes buildDeletesTaskListClient(String rootFolder,
                ISourceSender statusSource) throws ClientException {
            return new TaskListClient.ForDeletes(rootFolder, statusSource);
        }

        public static IClient.ForAssemblies buildAssembliesTaskListClient(String rootFolder,
                ISourceSender statusSource) throws ClientException {
            return new TaskListClient.ForAssemblies(rootFolder, statusSource);
        }
    }
}
