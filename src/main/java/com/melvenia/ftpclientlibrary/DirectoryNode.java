/*
 * Builds a tree of directory entries: each node copies an entry's fields and keeps its children in
 * insertion order. addBranch wraps an entry in a new child node and returns that node so the
 * caller can keep descending, while addLeaf stores the given entry itself.
 */
package com.melvenia.ftpclientlibrary;

import android.annotation.SuppressLint;

import java.io.Serializable;
import java.util.ArrayList;

@SuppressLint("ParcelCreator")
public final class DirectoryNode extends DirectoryItem implements Serializable {
	
	private final ArrayList<DirectoryItem> children;

	public DirectoryNode() {
        children = new ArrayList<>();
	}
	
	public DirectoryNode(DirectoryItem item) {
		super(item);
        children = new ArrayList<>();
	}
	
	public DirectoryNode addBranch(DirectoryItem item) {
		DirectoryNode branch = new DirectoryNode(item);
		children.add(branch);
		return branch;
	}
	
	public void addLeaf(DirectoryItem item) {
		children.add(item);
	}
	
	public DirectoryItem[] getChildren() {
		DirectoryItem[] items = new DirectoryItem[children.size()];
		children.toArray(items);
		return items;
	}
}
