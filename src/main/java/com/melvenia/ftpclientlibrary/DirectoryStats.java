/*
 * Counts the folders and files under a directory tree and sums file sizes in one recursive pass;
 * calculate makes a fresh instance, starts the sum at zero and walks from the given directory.
 */
package com.melvenia.ftpclientlibrary;

public final class DirectoryStats {
	private int folderCount;
	private int fileCount;
	private Long totalSize;

	private DirectoryStats() {
	}

	public static DirectoryStats calculate(FtpEntryList directory) {
		DirectoryStats stats=new DirectoryStats();
		stats.totalSize=0L;
		stats.walk(directory);
		return stats;
	}

	private void addSize(long size) {
		totalSize+=size;
	}

	private void walk(FtpEntryList directory) {
		for (FtpEntry entry : directory.getEntries()) {
			if (entry instanceof FtpEntryList) {
				countFolder();
				walk((FtpEntryList) entry);
			} else {
				countFile();
				// Once any file has an unknown size the total stays null for the rest of the walk,
				// while counting goes on; files of 10 and 5 give 15, but 10 and unknown give null.
				if (totalSize!=null) {
					if (entry.getSize()==null) {
						totalSize=null;
					} else {
						addSize(entry.getSize());
					}
				}
			}
		}
	}

	private void countFolder() {
		++folderCount;
	}

	private void countFile() {
		++fileCount;
	}

	public int getItemCount() {
		return folderCount+fileCount;
	}

	int getFolderCount() {
		return folderCount;
	}

	public int getFileCount() {
		return fileCount;
	}

	public Long getTotalSize() {
		return totalSize;
	}
}
