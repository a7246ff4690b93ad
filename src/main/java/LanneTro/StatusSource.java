package LanneTro;

public interface StatusSource extends Value, TreeNode3
    {
    boolean isClosed();
    boolean isReady();
    }
