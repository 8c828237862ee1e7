package com.torrofen.printservice.log;

/**
 * Star raster mode framing for a print: the start command enters raster mode, the end command
 * quits it and cuts as the end cut mode says (ESC d n).
 */
public class CutCommandBuilder {

	public enum CutSize { Medium }

	/** Values in the order of ESC d n: full cut, partial cut, feed and full cut, feed and partial cut. */
	public enum CutMode { FullCut, PartialCut, FeedAndFullCut, FeedAndPartialCut }

	public enum CutAlgorithm { Standard }

	private final CutMode endMode;

	public CutCommandBuilder(CutSize size, CutMode startMode, CutMode endMode, CutAlgorithm algorithm, int startFeed, int endFeed, int offset) {
		this.endMode = endMode;
	}

	public byte[] getStartCommand() {
		return new byte[] { 0x1b, '*', 'r', 'A' };
	}

	public byte[] getEndCommand() {
		return new byte[] { 0x1b, '*', 'r', 'B', 0x1b, 'd', (byte) endMode.ordinal() };
	}
}
