package GardeZa;

/**
 * One job of a vault's job list: what it retrieves (action 0 archive, 1 inventory), its state and
 * where its result goes.
 */
public class JobInfo
{
    private int action = 0;
    private String archiveId = "";
    private long archiveSizeInBytes = 0;
    private String archiveSha256TreeHash = "";
    private boolean completed = false;
    private String completionDate = "";
    private String creationDate = "";
    private long inventorySizeInBytes = 0;
    private String jobDescription = "";
    private String jobId = "";
    private String sha256TreeHash = "";
    private String snsTopic = "";
    private int statusCode = 0;
    private String statusMessage = "";
    private String vaultArn = "";

    public int getAction() {
        return action;
    }

    public void setAction(int value) {
        action = value;
    }

    public String getArchiveId() {
        return archiveId;
    }

    public void setArchiveId(String value) {
        archiveId = value;
    }

    public long getArchiveSizeInBytes() {
        return archiveSizeInBytes;
    }

    public void setArchiveSizeInBytes(long value) {
        archiveSizeInBytes = value;
    }

    public String getArchiveSha256TreeHash() {
        return archiveSha256TreeHash;
    }

    public void setArchiveSha256TreeHash(String value) {
        archiveSha256TreeHash = value;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean value) {
        completed = value;
    }

    public String getCompletionDate() {
        return completionDate;
    }

    public void setCompletionDate(String value) {
        completionDate = value;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(String value) {
        creationDate = value;
    }

    public long getInventorySizeInBytes() {
        return inventorySizeInBytes;
    }

    public void setInventorySizeInBytes(long value) {
        inventorySizeInBytes = value;
    }

    public String getJobDescription() {
        return jobDescription;
    }

    public void setJobDescription(String value) {
        jobDescription = value;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String value) {
        jobId = value;
    }

    public String getSha256TreeHash() {
        return sha256TreeHash;
    }

    public void setSha256TreeHash(String value) {
        sha256TreeHash = value;
    }

    public String getSnsTopic() {
        return snsTopic;
    }

    public void setSnsTopic(String value) {
        snsTopic = value;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int value) {
        statusCode = value;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String value) {
        statusMessage = value;
    }

    public String getVaultArn() {
        return vaultArn;
    }

    public void setVaultArn(String value) {
        vaultArn = value;
    }
}
