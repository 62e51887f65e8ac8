/*
 * Counts the directories and files in a DirectoryNode tree with a recursive walk and totals the
 * file sizes. Once any file has an unknown size the total becomes null and stays null. Instances
 * are made only through forDirectoryTree.
 */
package com.melvenia.ftpclientlibrary;

public final class FileStats {
    private int dirCount;
    private int fileCount;
    private Long size;

    private FileStats() {
    }

    public static FileStats forDirectoryTree(DirectoryNode tree) {
        FileStats stats = new FileStats();
        // Starting at 0 rather than null marks the total as known until a file without a size
        // turns up.
        stats.size = 0L;
        getDirectoryTreeStats(tree, stats);
        return stats;
    }

    public int getCount() {
        return dirCount + fileCount;
    }

    public int getDirCount() {
        return dirCount;
    }

    private static void getDirectoryTreeStats(DirectoryNode tree, FileStats stats) {
        for (DirectoryItem item : tree.getChildren()) {
            // A directory counts itself and recurses; it adds nothing to the size.
            if (item instanceof DirectoryNode) {
                stats.incDir();
                getDirectoryTreeStats((DirectoryNode) item, stats);
            }
            else {
                stats.incFile();
                // After the total turns null, files are still counted but sizes are skipped, e.g.
                // sizes 10, null, 5 give null, not 15.
                if (stats.size != null) {
                    if (item.getSize() == null) stats.size = null;
                    else stats.incSize(item.getSize());
                }
            }
        }
    }

    public int getFileCount() {
        return fileCount;
    }

    public Long getSize() {
        return size;
    }

    private void incDir() {
        dirCount++;
    }

    private void incFile() {
        fileCount++;
    }

    private void incSize(long bytes) {
        size += bytes;
    }
}
