/*
 * Stand-in for the maker's library (br.org.mpf.pgr.asspa.html2pdf); hands the work on to openhtmltopdf.
 */
package br.org.mpf.pgr.asspa.html2pdf;

import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

import java.io.IOException;
import java.io.OutputStream;

import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Converte uma página HTML, que não precisa ser XHTML, em PDF.
 */
public class Html2Pdf {

	public static void convert(String html, OutputStream os) throws IOException {
		Document documento = Jsoup.parse(html);
		// the renderer reads style sheets from the head only
		for (Element estilo : documento.body().select("style")) {
			documento.head().appendChild(estilo);
		}
		PdfRendererBuilder builder = new PdfRendererBuilder();
		builder.withW3cDocument(new W3CDom().fromJsoup(documento), "/");
		builder.toStream(os);
		builder.run();
	}
}
