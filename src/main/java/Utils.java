import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.parser.Parser;

/**
 * Reads a file whole, as an XML document or as text.
 */
public class Utils {

	// OPF and SMIL files are XML, so the XML parser keeps their declaration and the case of their names
	public static Document getFileAsDocument(File f, String charac) throws Exception{
		return Jsoup.parse(f, charac, "", Parser.xmlParser());		// parse the file in the given charset
	}

	public static String getFileAsString(File f, String charac) throws Exception{
		return new String(Files.readAllBytes(f.toPath()), Charset.forName(charac));	// whole file as text
	}
}
