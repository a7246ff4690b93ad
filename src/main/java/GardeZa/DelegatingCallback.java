/*
 * Adapts the CloudSettings callbacks to a CloudTransferSession by passing most events to a
 * differently named session method, skipping the call when the delegate is null. onChunkProgress
 * and reportStatus accept their arguments and do nothing.
 */
package GardeZa;

// forwards to a given delegate
class DelegatingCallback implements CloudSettings {
    /**
     * May be null; every forwarding method checks it before calling.
     */
    private CloudTransferSession delegate;

    public DelegatingCallback(CloudTransferSession delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onChunkProgress(int streamCount, int successCount, boolean[] successFlags) {
    }

    @Override
    public void onFinished(int currentIndex) {
        if (this.delegate != null) {
            delegate.sendStatus(currentIndex);
        }
    }

    @Override
    public void onErrorMessage(int level, String logMsg) {
        if (this.delegate != null) {
            delegate.sendMessage(level, logMsg);
        }
    }

    @Override
    public void onStateChanged(int level) {
        if (this.delegate != null) {
            // The state level is passed on as a progress value.
            delegate.sendProgress(level);
        }

    }

    @Override
    public void onMessage(String message) {
        if (this.delegate != null) {
            delegate.sendText(message);
        }
    }

    @Override
    public void onMetadata(byte[] content, String itemId, String fullBucketName, String objectKey, boolean[] cancel) {
        if (this.delegate != null) {
            delegate.sendFile(content, itemId, fullBucketName, objectKey, cancel);
        }
    }

    public void onChunk(int operationId, long streamId, int substreamIndex, byte[] contentLength) {
        if (this.delegate != null) {
            delegate.sendData(operationId, streamId, substreamIndex, contentLength);
        }
    }


    @Override
    public void reportItem(String nothing, String fullBucketName, String objectKey, int itemCount, String additionalLabel, long timestamp) {
        if (this.delegate != null) {
            // The first argument is ignored, an item count of exactly 1 becomes true, and an empty
            // string fills the last argument.
            delegate.queueTransfer(fullBucketName, itemCount == 1, timestamp, additionalLabel, "");
        }
    }

    public void reportStatus(String type, int code, String message, String detail) {
    }


}
