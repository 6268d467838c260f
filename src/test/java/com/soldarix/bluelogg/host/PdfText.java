/*
 * Reads every page of a PDF with iText and joins their text, with a newline after each page.
 */
package com.soldarix.bluelogg.host;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.io.File;
import java.io.IOException;

/** The text of a written PDF report, page after page. */
public class PdfText {
    public static String of(File pdf) throws IOException {
        PdfReader reader = new PdfReader(pdf.getAbsolutePath());
        StringBuilder text = new StringBuilder();
        // iText numbers pages from 1, so the loop runs from 1 through getNumberOfPages.
        for (int page = 1; page <= reader.getNumberOfPages(); page++)
            text.append(PdfTextExtractor.getTextFromPage(reader, page)).append('\n');
        reader.close();
        return text.toString();
    }
}
