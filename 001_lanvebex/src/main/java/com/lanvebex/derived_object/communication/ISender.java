/*
 * Declares senders that push MessageWrapper data onto task-list queues, each with a general
 * sendMessage and one typed method per queue, plus a factory that returns TaskListSender
 * implementations for a base URL. close is redeclared to throw only SenderException, so
 * try-with-resources around a sender needs to handle just that type.
 */
package com.lanvebex.derived_object.communication;

import com.lanvebex.derived_object.messaging.MessageWrapper;
import com.lanvebex.derived_object.tasklist.communication.TaskListSender;

public interface ISender extends AutoCloseable {
    @Override
    void close() throws SenderException;

    public void sendMessage(MessageWrapper data) throws SenderException;

    public static class SenderException extends Exception {
        private static final long serialVersionUID = 2627242899996206951L;

        public SenderException(Exception t) {
            super(t);
        }

        public SenderException(String message) {
            super(message);
        }
    }

    public interface ForReps extends ISender {
        public void sendMessageToRepQueue(MessageWrapper.ForReps data) throws SenderException;
    };

    public interface ForDeletes extends ISender {
        /**
         * Deletes are sent as MessageWrapper.ForReps, the same type the reps queue takes.
         */
        public void sendMessageToDeleteQueue(MessageWrapper.ForReps data) throws SenderException;
    };

    public interface ForAssemblies extends ISender {
        public void sendMessageToAssemblyQueue(MessageWrapper.ForAssemblies data) throws SenderException;
    };

    public interface ForAssembliesRetry extends ISender {
        public void sendMessageToAssemblyRetryQueue(MessageWrapper.ForAssembliesRetry data) throws SenderException;
    };

    // +--------Factory--------+

    public static class Factory {

        /**
         * Both delete builders delegate to static methods on TaskListSender classes and can throw
         * SenderException. The reps and assemblies builders construct a new sender on each call
         * and declare no exception.
         */
        public static ISender.ForDeletes cachedDeleteTaskListSender(String baseURL) throws SenderException {
            return TaskListSender.ForDeletes.buildDeleteSenderIfNeededElseReturnStaticSenderInstance(baseURL);
        }

        public static ISender.ForDeletes cachedDeleteOrRetryDeleteTaskListSender(String baseURL)
                throws SenderException {
            return TaskListSender.ForDeletesOrRetryDeletes.buildDeleteOrRetryDeleteSenderIfNeededElseReturnStaticSenderInstance(baseURL);
        }

		public static ISender.ForReps buildRepsTaskListSender(String baseURL) {
			return new TaskListSender.ForReps(baseURL);
        }

		public static ISender.ForReps buildRetryRepsTaskListSender(String baseURL) {
			return new TaskListSender.ForRepsOrRetryReps(baseURL);
        }

        public static ISender.ForAssemblies buildAssembliesTaskListSender(String baseURL) {
            return new TaskListSender.ForAssemblies(baseURL);
        }
    }

}
