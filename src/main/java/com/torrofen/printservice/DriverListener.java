package com.torrofen.printservice;

import com.torrofen.printservice.log.TreeNode;

import java.util.List;

/**
 * Receives the tree of drivers (folders of vendors and models) offered for a connection.
 */
public interface DriverListener {

	void onStart();

	void onTreeLoaded(List<TreeNode> tree);

}
