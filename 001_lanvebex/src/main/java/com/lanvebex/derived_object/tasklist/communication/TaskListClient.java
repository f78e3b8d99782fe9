/*
 * Each message read from a task list is submitted to the status list through the ISourceSender,
 * and is acknowledged only after that submission succeeds. Each nested class fixes one queue kind,
 * or a main kind plus a retry kind, and passes it to one of the two protected constructors. Each
 * receive method takes the next message from the shared reader, runs the status-list step and
 * casts the wrapper to the type its IClient interface returns. close only closes that reader.
 */
package com.lanvebex.derived_object.tasklist.communication;

import com.lanvebex.derived_object.communication.IClient;
import com.lanvebex.derived_object.logger.MQLClientSide;
import com.lanvebex.derived_object.messaging.MessageWrapper;
import com.lanvebex.derived_object.tasklist.TaskList;
import com.lanvebex.derived_object.tasklist.TaskListRead;
import com.lanvebex.thbbuilderclient.status.ISourceSender;
import com.lanvebex.thbbuilderclient.statusList.StatusListException;

/**
 * This class provides client classes reading messages from tasklists and
 * registering them in the status list before acknowledging them. */
public abstract class TaskListClient {

  public static class ForReps
      extends TaskListClient
      implements IClient.ForReps {

    public ForReps(String rootfolder,
                  ISourceSender ss)
        throws IClient.ClientException {
      super(rootfolder, ss,
            TaskList.Kind.REPS);
    }

    @Override
    public MessageWrapper.ForReps receiveFromRepQueue()
        throws IClient.ClientException {
      // The message is returned to the caller even when the status-list step logs a failure and
      // leaves it unacknowledged.
      final TaskListRead.TLMessage response = itr.waitForMW();
      ensureMessageIsInStatusListBeforeRemovingFromTaskList(response);
      // The cast assumes the REPS task list only holds rep wrappers; any other wrapper type raises
      // ClassCastException here.
      return (MessageWrapper.ForReps) response.mw;
    }

    @Override
    public void close() throws Exception {
      itr.close();
    }

  }

  /**
   * A derived object client can handle reps messages in its own rep queue or in its own RETRYREP queue.
   * Use this when the client has to read both from its rep queue and from its dedicated retryreps queue.
   */
  public static class ForRepsWithSecondRetryQueue
  extends TaskListClient
  implements IClient.ForReps {

    public ForRepsWithSecondRetryQueue(final String rootfolder,
        final ISourceSender ss)
        throws IClient.ClientException {
      // With both kinds, the reader comes from the secondary-retry factory, so a message can
      // arrive from either the REPS or the RETRYREPS queue.
      super(rootfolder, ss,
          TaskList.Kind.REPS, TaskList.Kind.RETRYREPS);
    }

    @Override
    public MessageWrapper.ForReps receiveFromRepQueue()
        throws IClient.ClientException {
      final TaskListRead.TLMessage response = itr.waitForMW();
      ensureMessageIsInStatusListBeforeRemovingFromTaskList(response);
      return (MessageWrapper.ForReps) response.mw;
    }

    @Override
    public void close() throws Exception {
      itr.close();
    }

  }

  public static class ForDeletes
      extends TaskListClient
      implements IClient.ForDeletes {

    public ForDeletes(String rootfolder,
                      ISourceSender ss)
        throws IClient.ClientException {
      super(rootfolder, ss,
            TaskList.Kind.DELETES);
    }

    @Override
    public MessageWrapper.ForReps receiveFromDeleteQueue()
        throws IClient.ClientException {
      final TaskListRead.TLMessage response = itr.waitForMW();
      ensureMessageIsInStatusListBeforeRemovingFromTaskList(response);
      // Delete messages are carried as MessageWrapper.ForReps, so the cast matches the one used by
      // the REPS clients.
      return (MessageWrapper.ForReps) response.mw;
    }

    @Override
    public void close() throws Exception{
      itr.close();
    }
  }

  public static class ForDeletesWithSecondRetryQueue
  extends TaskListClient
  implements IClient.ForDeletes {

    public ForDeletesWithSecondRetryQueue(final String rootfolder,
        final ISourceSender ss)
        throws IClient.ClientException {
      super(rootfolder, ss,
          TaskList.Kind.DELETES, TaskList.Kind.RETRYDELETES);
    }

    @Override
    public MessageWrapper.ForReps receiveFromDeleteQueue()
        throws IClient.ClientException {
      final TaskListRead.TLMessage response = itr.waitForMW();
      ensureMessageIsInStatusListBeforeRemovingFromTaskList(response);
      return (MessageWrapper.ForReps) response.mw;
    }

    @Override
    public void close() throws Exception{
      itr.close();
    }
  }

  public static class ForAssemblies 
  extends TaskListClient
  implements IClient.ForAssemblies {
    public ForAssemblies(final String rootFolder,
            ISourceSender ss)
        throws IClient.ClientException {
      super(rootFolder, ss,
            TaskList.Kind.ASSEMBLIES);
    }

    @Override
    public MessageWrapper.ForAssemblies receiveFromAssemblyQueue()
        throws IClient.ClientException {
      final TaskListRead.TLMessage response = itr.waitForMW();
      ensureMessageIsInStatusListBeforeRemovingFromTaskList(response);
      return (MessageWrapper.ForAssemblies) response.mw;
    }

    @Override
    public void close() throws Exception {
      itr.close();
    }
  }

  /**
   * Created once in the constructor and shared by every receive and close call of the subclass,
   * which is why it is not private.
   */
  public final TaskListRead itr;
  private final ISourceSender sourceSender;

  protected TaskListClient(final String rootfolder,
                           final ISourceSender ss,
                           final TaskList.Kind k,
                           final TaskList.Kind secondarykind)
        throws IClient.ClientException {
      // The two-kind constructor is used only by the retry-queue subclasses; single-kind clients
      // use the plain TaskListRead constructor below.
      itr = TaskListRead.makeTasklistReadClientWithSecondaryRetryQueue(rootfolder, k, secondarykind);
      sourceSender = ss;
  }

  protected TaskListClient(final String rootfolder,
                           final ISourceSender ss,
                           final TaskList.Kind k)
        throws IClient.ClientException {
      itr = new TaskListRead(rootfolder, k);
      sourceSender = ss;
  }

  /**
   * A message is acknowledged only after submit returns normally. On StatusListException the
   * failure is logged with the message id and swallowed, so the caller gets no exception and the
   * entry stays in the task list. Any other exception from submit propagates, and the finally
   * block still skips the acknowledgement because the flag is false.
   */
  protected void ensureMessageIsInStatusListBeforeRemovingFromTaskList(
      final TaskListRead.TLMessage message)
      throws IClient.ClientException {
    boolean messageInsertedInStatusList = false;

    try {
      sourceSender.submit(message.mw);
      // The flag is set only after submit returns. If submit throws, the flag stays false and the
      // finally block does not acknowledge.
      messageInsertedInStatusList = true;
    } catch (StatusListException e) {
      MQLClientSide.log.logger.error("Status list : insertion fails for msg id {} :", message.mw.id, e);
    } finally {
      // Deletion of the entry from taskList
      if (messageInsertedInStatusList) {
        itr.acknowledge(message);
      }
    }
  }
}
