package com.torrofen.printservice.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: the host's android.graphics.pdf.PdfDocument has no native document behind it.
 * Here each page draws into a bitmap of the page's size, and writeTo writes a plain PDF with
 * one page per finished page, each that page's bitmap as a JPEG image filling it.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {

	@RealObject
	private PdfDocument document;
	private final List<Bitmap> pages = new ArrayList<Bitmap>();
	private Bitmap current;

	@Implementation
	protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
		current = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
		return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
				ClassParameter.from(Canvas.class, new Canvas(current)), ClassParameter.from(PdfDocument.PageInfo.class, info));
	}

	@Implementation
	protected void finishPage(PdfDocument.Page page) {
		pages.add(current);
		current = null;
	}

	@Implementation
	protected void writeTo(OutputStream out) throws IOException {
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		List<Integer> offsets = new ArrayList<Integer>();
		StringBuilder kids = new StringBuilder();
		for (int i = 0; i < pages.size(); i++) {
			kids.append(3 + 3 * i).append(" 0 R ");
		}
		write(pdf, "%PDF-1.4\n");
		object(pdf, offsets, "<</Type/Catalog/Pages 2 0 R>>");
		object(pdf, offsets, "<</Type/Pages/Kids[" + kids + "]/Count " + pages.size() + ">>");
		for (int i = 0; i < pages.size(); i++) {
			Bitmap page = pages.get(i);
			int w = page.getWidth(), h = page.getHeight(), n = 3 + 3 * i;
			object(pdf, offsets, "<</Type/Page/Parent 2 0 R/MediaBox[0 0 " + w + " " + h + "]/Resources<</XObject<</Im "
					+ (n + 2) + " 0 R>>>>/Contents " + (n + 1) + " 0 R>>");
			String content = "q " + w + " 0 0 " + h + " 0 0 cm /Im Do Q";
			object(pdf, offsets, "<</Length " + content.length() + ">>stream\n" + content + "\nendstream");
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			page.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
			offsets.add(pdf.size());
			write(pdf, (n + 2) + " 0 obj\n<</Type/XObject/Subtype/Image/Width " + w + "/Height " + h
					+ "/ColorSpace/DeviceRGB/BitsPerComponent 8/Filter/DCTDecode/Length " + jpeg.size() + ">>stream\n");
			jpeg.writeTo(pdf);
			write(pdf, "\nendstream\nendobj\n");
		}
		int xref = pdf.size();
		write(pdf, "xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
		for (int offset : offsets) {
			write(pdf, String.format("%010d 00000 n \n", offset));
		}
		write(pdf, "trailer\n<</Size " + (offsets.size() + 1) + "/Root 1 0 R>>\nstartxref\n" + xref + "\n%%EOF\n");
		pdf.writeTo(out);
	}

	@Implementation
	protected void close() {
		for (Bitmap page : pages) {
			page.recycle();
		}
		pages.clear();
		ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(document, "mCloseGuard"), "close");
	}

	private static void object(ByteArrayOutputStream pdf, List<Integer> offsets, String body) throws IOException {
		offsets.add(pdf.size());
		write(pdf, offsets.size() + " 0 obj\n" + body + "\nendobj\n");
	}

	private static void write(ByteArrayOutputStream pdf, String text) throws IOException {
		pdf.write(text.getBytes("US-ASCII"));
	}
}
