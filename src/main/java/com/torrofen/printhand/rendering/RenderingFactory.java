/*
 * Maps a rendering type name to a new RenderingV2: "testpage" and "k2render" get their renderers,
 * the other listed names return null, and any unlisted name throws IllegalArgumentException.
 */
package com.torrofen.printhand.rendering;

public class RenderingFactory {
	public static RenderingV2 createRendering(String type)
			 {
		RenderingV2 rendering = null;

		switch (type) {
			case "testpage":
				rendering = new RenderingTestPageV2();
				break;

			case "k2render":
				rendering = new RenderingK2RenderV2();
				break;

			case "calendar":
				break;

			case "pdf":
				break;

			case "web":
				break;

			case "contacts":
				break;

			case "calllog":
				break;

			case "images":
				break;

			default:
				throw new IllegalArgumentException();
		}

		return rendering;
	}
}
