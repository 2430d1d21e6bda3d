package dms.utility.updater;

class ManifestEntry implements Comparable<ManifestEntry> {

	private long size;
	private String md5;
	private String fileName;
	private boolean error;
	private boolean excludeFromUpdate;

	ManifestEntry(long size, String md5, String fileName) {
		this.size = size;
		this.md5 = md5;
		this.fileName = fileName;
		this.excludeFromUpdate = isExcludedFilename(fileName);
		this.error = false;
	}
	
	ManifestEntry(long size, String md5, String fileName, boolean excludeFromUpdate) {
		this.size = size;
		this.md5 = md5;
		this.fileName = fileName;
		this.excludeFromUpdate = excludeFromUpdate;
		this.error = false;
	}

	public long getSize() {
		return this.size;
	}

	public String getMd5() {
		return this.md5;
	}

	public String getFileName() {
		return this.fileName;
	}
	
	public boolean isExcludeFromUpdate() {
		return this.excludeFromUpdate;
	}

	@Override
	public int compareTo(ManifestEntry o) {
		return this.fileName.compareTo(o.fileName);
	}

	public void update(long size, String md5) {
		this.md5 = md5;
		this.size = size;
	}

	public boolean isError() {
		return this.error;
	}

	public void setError(boolean error) {
		this.error = error;
	}
	
	private static final String[] excludedFiles = {
		"triPOS_Setup_"
	};
	
	/**
	 * If the filename contains any of the excluded names,
	 * the file will not overwrite the existing file. 
	 * @param fileName: the filename in question
	 * @return Whether the file is excluded from updates
	 */
	private boolean isExcludedFilename(String fileName) {
		for (String exclusion : excludedFiles) {
			if (fileName != null && fileName.contains(exclusion)) {
				return true;
			}
		}
		return false;
	}
}
