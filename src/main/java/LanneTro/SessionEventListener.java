package LanneTro;

public interface SessionEventListener extends DataSink
{

    public abstract void onEvent(int evtcode, String schemaName);

    public abstract void onConnect(String remoteHost, int remotePort, String legacyExtension);

    public abstract void onDisconnect(int status, String info);

    public abstract void onAuthenticate(String settings, String auditFieldName);

    public abstract void onVerify(String credentials, boolean[] securityControllers);

    public abstract void onCertificate(String settingsName, String commandContext, String knowledgePath, String args, String computerIdentifier, boolean cancel);

    public abstract void onData(String jarName, int entryCnt, String functionPort);

    public abstract void onMessage(int status, String type, String permissionSource);

    public abstract void onSecurityInfo(String s, String installSource, String installDate, String InstallLibrary, String required, String installedBy);

    public abstract void onNotify(String image, String checksum);

    public abstract void onStateChange(int _status);

    public abstract void onPacket(int Direction, long dateFrom, int maxCount, byte[] securableState);

    public abstract void onClose(int flags);

    public abstract void onWarning(int code, String warningMessage);

}
