/*
 * Stand-in for the maker's library (br.org.mpf.pgr.asspa.html2pdf); hands the work on to openhtmltopdf.
 */
package br.org.mpf.pgr.asspa.html2pdf;

import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

import java.io.IOException;
import java.io.OutputStream;

import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;

/**
 * Converte uma página HTML, que não precisa ser XHTML, em PDF.
 */
public class Html2Pdf {

	public static void convert(String html, OutputStream os) throws IOException {
		PdfRendererBuilder builder = new PdfRendererBuilder();
		builder.withW3cDocument(new W3CDom().fromJsoup(Jsoup.parse(html)), "/");
		builder.toStream(os);
		builder.run();
	}
}
