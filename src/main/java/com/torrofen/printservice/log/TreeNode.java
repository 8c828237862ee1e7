/*
 * Holds a named file or folder entry of a tree, tied to a DriverHandleInfo owner.
 */
package com.torrofen.printservice.log;

import com.torrofen.printservice.DriverHandleInfo;

import java.util.Vector;

public class TreeNode {
	public int type;
	public static int TYPE_FILE = 0;
	public static int TYPE_FOLDER = 1;
	public DriverHandleInfo owner;
	public Vector<TreeNode> children;
	public String name;
	
	public TreeNode(String name, boolean isFolder, DriverHandleInfo info) {
		this.owner = info;
		this.name = name;
		
		type = TYPE_FILE;
		if (isFolder) {
			// Only folders get a children list; in file nodes it stays null.
			children = new Vector<TreeNode>();
			type = TYPE_FOLDER;
		}
	}
}
