package GardeZa;

// forwards to a given delegate
class DelegatingCallback implements CloudSettings {
    private CloudTransferSession delegate;

    public DelegatingCallback(CloudTransferSession delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onBatch(int streamCount, int successCount, boolean[] successFlags) {
    }

    @Override
    public void onIndex(int currentIndex) {
        if (this.delegate != null) {
            delegate.sendStatus(currentIndex);
        }
    }

    @Override
    public void onString(int level, String logMsg) {
        if (this.delegate != null) {
            delegate.sendMessage(level, logMsg);
        }
    }

    @Override
    public void onType(int level) {
        if (this.delegate != null) {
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
    public void onBytes(byte[] content, String itemId, String fullBucketName, String objectKey, boolean isFolder) {
        if (this.delegate != null) {
            delegate.sendFile(content, itemId, fullBucketName, objectKey, isFolder);
        }
    }

    public void onLob(int operationId, long streamId, int substreamIndex, byte[] contentLength) {
        if (this.delegate != null) {
            delegate.sendData(operationId, streamId, substreamIndex, contentLength);
        }
    }


    @Override
    public void onEvent(String nothing, String fullBucketName, String objectKey, int itemCount, String additionalLabel, long timestamp) {
        if (this.delegate != null) {
            delegate.queueTransfer(fullBucketName, itemCount == 1, timestamp, additionalLabel, "");
        }
    }

    public void onNotify(String type, int code, String message, String detail) {
    }


}
