package GardeZa;

/**
 * One item of a cloud storage listing: its name, modification time, folder flag, size, and the
 * full path the provider reports for it (the Google Drive path, empty for the other providers).
 */
public class RemoteFileEntry {
	private String name;
	private String modifiedTime;
	private boolean directory;
	private long size;
	private String path;

	public RemoteFileEntry(String name, String modifiedTime, boolean directory, long size, String path) {
		this.name = name;
		this.modifiedTime = modifiedTime;
		this.directory = directory;
		this.size = size;
		this.path = path;
	}

	public String getName() {
		return name;
	}

	public long getSize() {
		return size;
	}

	public String getPath() {
		return path;
	}

	public String getNormalizedFileName() { return getPath(); }

	public boolean isDirectory() {
		return directory;
	}
}
