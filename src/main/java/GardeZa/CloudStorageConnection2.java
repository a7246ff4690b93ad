/*
 * Exposes a cloud storage client as a StatementBackend through two in-memory queue pipes.
 * initialize builds and configures the client, then shares each LinkedList buffer between one
 * QueueOutputStream and one QueueInputStream: the client's output queue and the stream from
 * getInput share one buffer, and the stream from getOutput and the client's input queue share the
 * other. dispatch rebuilds everything once close has released the client, and it leaves both
 * reading ends paused until open resumes them.
 */
package GardeZa;

import java.util.LinkedList;

public class CloudStorageConnection2
    implements StatementBackend
{
    private SecureTransferClient2 storage = null;

    private QueuePipe.QueueInputStream uploadHandler = null;
    private QueuePipe.QueueOutputStream uploadListener = null;

    private QueuePipe.QueueInputStream downloadHandler = null;
    private QueuePipe.QueueOutputStream downloadListener = null;

    private StreamWrapper uploadStream = null;
    private StreamWrapper downloadStream = null;

    private String sessionId;

    private String host;
    private ConnectionSettings4 config;
    /**
     * True whenever storage and the pipes must be rebuilt; the constructor and close set it, and
     * initialize clears it.
     */
    private boolean needsInit;

    @Override
    public void open()
    {
       uploadHandler.resume();
       downloadHandler.resume();
    }

     @Override
     public void close()
     {
        storage.release();

        // The pipes and streams are left in place; only the next initialize, run by dispatch,
        // replaces them.
        needsInit = true;

     }

    public CloudStorageConnection2(String proxyKey, ConnectionSettings4 config)
      throws ApiException2
    {

        this.host = proxyKey;
        this.config = config;
        needsInit = true;

        initialize();
    }
    
  private void initialize()
    throws ApiException2
    {
      if (needsInit)
      {
        storage = CloudStorageConnection.buildConfig(host, config);

        if (storage == null)
          throw new ApiException2("300", "Unable to initialize ECloudStorage.");
      
      storage.resolveRemotePath("TransferredDataLimit=1024");
      storage.resolveRemotePath("AllowTransferEventOnly=true");
      storage.resolveRemotePath("FollowRedirects=1");

        LinkedList uploadBuffer = new LinkedList();
        LinkedList downloadBuffer = new LinkedList();

        uploadHandler = new QueuePipe.QueueInputStream(storage, uploadBuffer, false);
        uploadListener = new QueuePipe.QueueOutputStream(storage, uploadBuffer, false);

        downloadHandler = new QueuePipe.QueueInputStream(storage, downloadBuffer, false);
        downloadListener = new QueuePipe.QueueOutputStream(storage, downloadBuffer, true);

        storage.setInputQueue(downloadHandler);
        storage.setOutputQueue(uploadListener);

      uploadStream = StreamFactory.wrapInput(uploadHandler, false);
      downloadStream = StreamFactory.wrapOutput(downloadListener, true);

         // Cleared on each rebuild so the next contains call can bind a working directory again.
         sessionId = null;
         needsInit = false;
      }
    }

    @Override
    public StreamWrapper getInput()
    {
        return uploadStream;
    }

    @Override
    public StreamWrapper getOutput()
    {
        return downloadStream;
    }

    @Override
    public boolean contains(String download_id)
    { 
        // Only the first id after a rebuild is taken: for contains("a") then contains("b") the
        // working directory becomes a, the first call returns true and the second returns false.
        if (sessionId == null)
        {
         storage.setWorkingDirectory(download_id);
            sessionId = download_id;
            return true;
        }

        return false;
    }

    @Override
    public void dispatch(boolean title, String proxyKey, ConnectionSettings4 item1)
        throws ApiException2
     {

        this.host = proxyKey;
        this.config = item1;

        initialize();

        uploadHandler.pause();
        downloadHandler.pause();
    }

    @Override
    public void flush()
    {
       storage.removeFile(sessionId);
    }
}
