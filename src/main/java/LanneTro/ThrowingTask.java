package LanneTro;

/**
 * Single-method task whose run may throw any checked Exception, unlike Runnable.
 */
public interface ThrowingTask
{
    void run() throws Exception;
}
