package com.torrofen.printhand;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Test stand-in for the platform's PDF renderer, whose native library Robolectric does not run:
 * PdfRenderer and its pages hand over to PDFBox, which opens the document and draws a page into
 * the bitmap through the given matrix (page units are points, as the platform's).
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {

	@RealObject
	private PdfRenderer realRenderer;
	private PDDocument document;
	private PDFRenderer renderer;

	@Implementation
	protected void __constructor__(ParcelFileDescriptor input) throws IOException {
		FileInputStream in = new FileInputStream(input.getFileDescriptor());
		document = Loader.loadPDF(in.readAllBytes());
		renderer = new PDFRenderer(document);
	}

	@Implementation
	protected int getPageCount() {
		return document.getNumberOfPages();
	}

	@Implementation
	protected PdfRenderer.Page openPage(int index) {
		return ReflectionHelpers.callConstructor(PdfRenderer.Page.class, ClassParameter.from(PdfRenderer.class, realRenderer),
				ClassParameter.from(int.class, index));
	}

	@Implementation
	protected void close() throws IOException {
		document.close();
	}

	@Implements(PdfRenderer.Page.class)
	public static class ShadowPage {

		private ShadowPdfRenderer owner;
		private int index;
		private PDRectangle box;

		@Implementation
		protected void __constructor__(PdfRenderer renderer, int index) {
			owner = Shadow.extract(renderer);
			this.index = index;
			box = owner.document.getPage(index).getMediaBox();
		}

		@Implementation
		protected int getWidth() {
			return (int) box.getWidth();
		}

		@Implementation
		protected int getHeight() {
			return (int) box.getHeight();
		}

		/** The page over what the bitmap holds, through the matrix; the clip and mode are not used. */
		@Implementation
		protected void render(Bitmap bitmap, Rect clip, Matrix transform, int mode) throws IOException {
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D graphics = image.createGraphics();
			float[] m = new float[9];
			(transform != null ? transform : new Matrix()).getValues(m);
			graphics.setTransform(new AffineTransform(m[Matrix.MSCALE_X], m[Matrix.MSKEW_Y], m[Matrix.MSKEW_X], m[Matrix.MSCALE_Y],
					m[Matrix.MTRANS_X], m[Matrix.MTRANS_Y]));
			owner.renderer.renderPageToGraphics(index, graphics);
			graphics.dispose();
			int[] page = image.getRGB(0, 0, width, height, null, 0, width);
			int[] pixels = new int[width * height];
			bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
			for (int i = 0; i < pixels.length; i++) {
				if (page[i] >>> 24 != 0) {
					pixels[i] = page[i];
				}
			}
			bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		}

		@Implementation
		protected void close() {
		}
	}
}
