package com.torrofen.printhand.ui;

/**
 * The file preview for PDF files when they render natively (PrintServiceDefaults): the document
 * renderer hands PDF pages to the platform's PDF renderer.
 */
public class ActivityPreviewFilesPDF extends ActivityPreviewFiles {
}
