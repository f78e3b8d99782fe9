package com.lanvebex.derived_object.tasklist.communication;

import com.lanvebex.derived_object.communication.ISender;
import com.lanvebex.derived_object.messaging.MessageWrapper;

import java.io.IOException;
import java.util.Base64;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Posts protobuf-serialized messages to one HTTP endpoint per queue. Each subclass appends its
 * context to the root folder, so url is the full endpoint: root "R" gives "R/reps" for ForReps.
 */
public abstract class TaskListSender
    implements ISender {

  protected static final Logger logger =
      LoggerFactory.getLogger(TaskListSender.class);

  /* Note : each queue provided by the server is exposed as an HTTP endpoint
   * made of the base URL followed by one of the contexts below.
   */

  public static final String CONTEXT_REPS = "/reps";
  public static final String CONTEXT_RETRY_REPS = "/retryreps";
  public static final String CONTEXT_ASSEMBLIES = "/assemblies";
  public static final String CONTEXT_DELETES = "/deletes";
  public static final String CONTEXT_RETRY_DELETES = "/retrydeletes";

  public final String url;

  public static final Base64.Encoder enc =
          Base64.getEncoder();

  /**
   * One HTTP client per sender instance. Each subclass's close() closes it, after which this
   * sender cannot post again.
   */
  private final CloseableHttpClient client;

  public TaskListSender(final String rootfolder) {
    url = rootfolder;
    client = HttpClients.createDefault();
  }

  protected void binarypost(String endpoint, byte[] content) throws ISender.SenderException {
    final HttpPost httpPost =
        new HttpPost(endpoint);

    try {
      // The payload is posted as Base64 text
      httpPost.setEntity(new StringEntity(enc.encodeToString(content)));
      // try-with-resources closes the response even when a non-OK status throws below, so the
      // connection goes back to the client.
      try (CloseableHttpResponse response = client.execute(httpPost)) {
        logger.info(response.toString());

        // Only 200 counts as success. Any other code, including other 2xx codes, raises
        // SenderException.
        switch(response.getStatusLine().getStatusCode()) {
          case HttpStatus.SC_OK:
            break;
          default:
            throw new ISender.SenderException("Response code of binarypost is not OK : " + response.toString());
        }
      }
    } catch (IOException e) {
      // I/O and protocol failures are rethrown as SenderException, so callers handle a single
      // exception type.
      throw new ISender.SenderException(e);
    }
  }

  /**
   * Hook for subclasses that need another target. In this class it always returns the
   * context-suffixed url.
   */
  protected String chooseURL() {return url;}

  @Override
  public void sendMessage(MessageWrapper mw) throws ISender.SenderException {
    binarypost(chooseURL(), mw.toProtoBytes());
  }

  public static class ForReps extends TaskListSender implements ISender.ForReps {
    public ForReps(final String rootfolder) {
      super(rootfolder + CONTEXT_REPS);
    }

    @Override
    public void sendMessageToRepQueue(MessageWrapper.ForReps mwr) throws SenderException {
      this.sendMessage(mwr);
    }

    @Override
    public void close() throws SenderException {
      try {
        super.client.close();
      } catch (IOException e) {
        throw new SenderException(e);
      }
    }
  }
    
  /**
   * 
   * A rep/dereplication message can be sent to be treated by the client in the right queue : normal queue or its unique retryreps queue.
   * 
   * To send the message directly in a retryrep queue, use {@linkplain ForRepsOrRetryReps#sendMessageToRetryRepQueue(MessageWrapper.ForReps)}
   * To do the same but being able to parametrize the insertion queue - specifying the boolean which force (or not) the insertion into a retryreps queue, use
   * {@linkplain ForRepsOrRetryReps#sendMessageToRepOrRetryRepQueue(MessageWrapper.ForReps, boolean)} 
   * 
   */
  public static final class ForRepsOrRetryReps extends TaskListSender implements ISender.ForReps {
    /**
     * Root without a context. It is kept because url already ends in /reps and the retry endpoint
     * is built as baseURL + /retryreps.
     */
    private final String baseURL;
    public ForRepsOrRetryReps(final String rootfolder) {
      super(rootfolder + CONTEXT_REPS);
      baseURL = rootfolder;
    }

    public void sendMessageToRetryRepQueue(MessageWrapper.ForReps mwr) throws SenderException {
      this.sendMessageToRepOrRetryRepQueue(mwr, true);
    }
    
    public void sendMessageToRepOrRetryRepQueue(MessageWrapper.ForReps mwr, boolean toRetryReps) throws SenderException {
      // true posts straight to the retryreps endpoint, bypassing chooseURL. false goes through the
      // normal /reps url.
      if (toRetryReps)
        this.binarypost(baseURL + CONTEXT_RETRY_REPS, mwr.toProtoBytes());
      else
        this.sendMessageToRepQueue(mwr);
    }
    
    @Override
    public void sendMessageToRepQueue(MessageWrapper.ForReps mwr) throws SenderException {
      this.sendMessage(mwr);
    }
    
    @Override
    public void close() throws SenderException {
      try {
        super.client.close();
      } catch (IOException e) {
        throw new SenderException(e);
      }
    }
  }

  public static class ForDeletes extends TaskListSender implements ISender.ForDeletes {

    private static volatile TaskListSender.ForDeletes INSTANCE = null;
    /**
     * With a maximum of 0, CURRENT >= MAX is always true. Every builder call therefore closes the
     * previous instance and creates a new one, and the counter never rises above 0.
     */
    private static final int MAX_CALLS_SAME_INSTANCE = 0;
    private static volatile int CURRENT_CALLS_SAME_INSTANCE = 0;

    public ForDeletes(final String rootfolder) {
      super(rootfolder + CONTEXT_DELETES);
    }
    
    @Override
    public void sendMessageToDeleteQueue(MessageWrapper.ForReps mwd) throws SenderException {
      this.sendMessage(mwd);	
    }

	@Override
	public void close() throws SenderException {
		try {
    
			super.client.close();
		} catch (IOException e) {
			throw new SenderException(e);
		}

	}
	
	/**
	 * Returns the same static {@link ForDeletes} instance while the call sequence does not reach {@value #MAX_CALLS_SAME_INSTANCE}.
	 * 
	 * If there is no instance yet or if {@link #MAX_CALLS_SAME_INSTANCE} is reached :
	 * 
	 * <ol>
	 * <li>{@linkplain #close()} the old instance, if any.</li>
	 * <li>A new instance is created from the given baseURL and returned, to be reused until {@link #MAX_CALLS_SAME_INSTANCE} is reached again.</li>
	 * </ol>
	 * 
	 * @param baseURL the base URL of your current TaskList, you don't have to close already used ISender.ForDeletes, this method do that for you.
	 * @return an instance of {@link ForDeletes} to use as {@linkplain ISender.ForDeletes}
	 * @throws ISender.SenderException If something goes wrong while the close() of an old instance is called
	 */
	public synchronized static ISender.ForDeletes buildDeleteSenderIfNeededElseReturnStaticSenderInstance(String baseURL) throws ISender.SenderException {
		
		// Synchronized so that closing and replacing INSTANCE happens once per call across
		// threads. Closing the old instance shuts its HTTP client, so a sender returned by an
		// earlier call must not be used after a later call.
		if (INSTANCE == null || CURRENT_CALLS_SAME_INSTANCE >=  MAX_CALLS_SAME_INSTANCE )
		{
			if (INSTANCE !=  null)
			{
				// If this close throws, INSTANCE still holds the old sender and no new one is
				// built. The next call tries to close it again.
				INSTANCE.close();
				// The counter is reset only when an old instance is replaced. On the first build
				// it already holds 0.
				CURRENT_CALLS_SAME_INSTANCE = 0;
			}
			// baseURL is the root folder; the constructor appends /deletes.
			INSTANCE = new TaskListSender.ForDeletes(baseURL);
		} else {
			CURRENT_CALLS_SAME_INSTANCE++;
		}
		return INSTANCE;
	}
  }

  /**
   * A deletion message can be sent to be treated by the client in the right queue : normal queue or its unique retryDeletes queue.
   * 
   * To send the message directly in a retryDeletes queue, use {@linkplain ForDeletesOrRetryDeletes#sendMessageToRetryDeleteQueue(MessageWrapper.ForReps)}
   * To do the same but being able to parametrize the insertion queue - specifying the boolean which force (or not) the insertion into a retryDeletes queue, use
   * {@linkplain ForDeletesOrRetryDeletes#sendMessageToDeleteOrRetryDeleteQueue(MessageWrapper.ForReps, boolean)} 
   * */
  public static class ForDeletesOrRetryDeletes extends TaskListSender implements ISender.ForDeletes {
	    private final String baseURL;
	    private static volatile ForDeletesOrRetryDeletes _INSTANCE = null;
	    /**
	     * Same rule as in ForDeletes: a maximum of 0 makes every builder call close and replace
	     * _INSTANCE.
	     */
	    private static final int _MAX_CALLS_SAME_INSTANCE = 0;
	    private static volatile int _CURRENT_CALLS_SAME_INSTANCE = 0;
	    
	    public ForDeletesOrRetryDeletes(final String rootfolder) {
	      super(rootfolder + CONTEXT_DELETES);
	      // Kept so the retrydeletes endpoint can be built from the root, because url already ends
	      // in /deletes.
	      baseURL = rootfolder;
	    }
	    
	    @Override
	    public void sendMessageToDeleteQueue(MessageWrapper.ForReps mwd) throws SenderException {
	      this.sendMessage(mwd);	
	    }
	    
	    public void sendMessageToRetryDeleteQueue(MessageWrapper.ForReps mwd) throws SenderException {
	      this.sendMessageToDeleteOrRetryDeleteQueue(mwd, true);
	    }
	    
	    public void sendMessageToDeleteOrRetryDeleteQueue(MessageWrapper.ForReps mwd, boolean toRetryDeleteQueue) throws SenderException {
	      // true posts directly to baseURL + /retrydeletes. false posts to the /deletes url.
	      if (toRetryDeleteQueue)
	        this.binarypost(baseURL + CONTEXT_RETRY_DELETES, mwd.toProtoBytes());
	      else
	        this.sendMessageToDeleteQueue(mwd);
	    }

	    @Override
	    public void close() throws SenderException {
			try {
				super.client.close();
			} catch (IOException e) {
				throw new SenderException(e);
			}
		}
		
	    /**
		 * Returns the same static {@link ForDeletesOrRetryDeletes} instance while the call sequence does not reach {@link #_MAX_CALLS_SAME_INSTANCE}.
		 * 
		 * If there is no instance yet or if {@link #_MAX_CALLS_SAME_INSTANCE} is reached :
		 * 
		 * <ol>
		 * <li>{@linkplain #close()} the old instance, if any.</li>
		 * <li>A new instance is created from the given baseURL and returned, to be reused until {@link #_MAX_CALLS_SAME_INSTANCE} is reached again.</li>
		 * </ol>
		 * 
		 * @param baseURL the base URL of your current TaskList, you don't have to close already used ISender.ForDeletes, this method do that for you.
		 * @return an instance of {@link ForDeletesOrRetryDeletes} to use as {@linkplain ISender.ForDeletes}
		 * @throws ISender.SenderException If something goes wrong while the close() of an old instance is called
		 */
		public synchronized static ISender.ForDeletes buildDeleteOrRetryDeleteSenderIfNeededElseReturnStaticSenderInstance(String baseURL) throws ISender.SenderException {
			
			if (_INSTANCE == null || _CURRENT_CALLS_SAME_INSTANCE >=  _MAX_CALLS_SAME_INSTANCE )
			{
				if (_INSTANCE !=  null)
				{
					// As in ForDeletes, a failing close leaves _INSTANCE unchanged, and the next
					// call retries the close.
					_INSTANCE.close();
					_CURRENT_CALLS_SAME_INSTANCE = 0;
				}
				_INSTANCE = new ForDeletesOrRetryDeletes(baseURL);
			} else {
				_CURRENT_CALLS_SAME_INSTANCE++;
			}
			return _INSTANCE;
		}
	}
    

  public static class ForAssemblies extends TaskListSender implements ISender.ForAssemblies {
    public ForAssemblies(final String rootfolder) {
      super(rootfolder + CONTEXT_ASSEMBLIES);
    }

    @Override
    public void sendMessageToAssemblyQueue(MessageWrapper.ForAssemblies mwa) throws SenderException {
      this.sendMessage(mwa);
    }

    @Override
    public void close() throws SenderException {
      try {
        super.client.close();
      } catch (IOException e) {
        throw new SenderException(e);
      }
    }
  }
}
