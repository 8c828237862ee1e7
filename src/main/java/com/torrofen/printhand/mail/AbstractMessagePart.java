/*
 * Base for message parts that stores the Container a part belongs to, with a plain getter and
 * setter.
 */
package com.torrofen.printhand.mail;

public abstract class AbstractMessagePart implements Entity {

	private Container parent;

	public Container getParent() {
		return parent;
	}

	public void setParent(Container parent) {
		this.parent = parent;
	}


}
