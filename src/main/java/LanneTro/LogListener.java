package LanneTro;

public interface LogListener
{
  public void onInfo(String info);

  public void onDetail(String info);

  public void onRequest(String permission, String httpmethod, String url, boolean isJson);

  public void onStatus(String info);

  public void onLog(int type, String message);

  public void onReplicas(String url, String[] replicalist);

  public void onConnectionInfo(String info);

  public void onCommand(String command);

  public void onError(String error);

  public void onCommandData(String command, String data);

  public void onResponse(String result, String command, String url, boolean isJson);

  public void onResult(String result, String command);
}
