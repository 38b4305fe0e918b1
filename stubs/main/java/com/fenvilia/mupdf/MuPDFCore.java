/*
 * Stand-in for the MuPDF native library wrapper (not available here): opens, counts and renders
 * PDF pages with Apache PDFBox.
 */
package com.fenvilia.mupdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

public class MuPDFCore {
	private final PDDocument document;

	public MuPDFCore(Context context, String fileName) throws IOException {
		document = Loader.loadPDF(Files.readAllBytes(new File(fileName).toPath()));
	}

	public int countPages() {
		return document.getNumberOfPages();
	}

	/**
	 * The page's size in points.
	 */
	public PointF getPageSize(int page) {
		PDRectangle box = document.getPage(page).getCropBox();
		return new PointF(box.getWidth(), box.getHeight());
	}

	/**
	 * Renders the page scaled to the bitmap's width, on white.
	 */
	public void drawPage(Bitmap bitmap, int page) throws IOException {
		float scale = bitmap.getWidth() / getPageSize(page).x;
		BufferedImage image = new PDFRenderer(document).renderImage(page, scale, ImageType.RGB);
		int width = Math.min(bitmap.getWidth(), image.getWidth());
		int height = Math.min(bitmap.getHeight(), image.getHeight());
		int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
		bitmap.eraseColor(0xFFFFFFFF);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
	}

	public void onDestroy() {
		try {
			document.close();
		} catch (IOException e) {
			// Nothing is left to release.
		}
	}
}
