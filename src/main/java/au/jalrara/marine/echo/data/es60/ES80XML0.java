/*
 * Holds one XML0 datagram from an ES80 raw file as bytes and picks a subclass from the name of its
 * first XML element. It converts between those bytes and a DOM Document: parse fills doc from the
 * bytes, and encode writes doc back to the bytes, zero-padded to a multiple of four. toXMLString
 * shows whichever form is current.
 */
package au.jalrara.marine.echo.data.es60;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.IOException;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class ES80XML0 extends ES60Record {

	/**
	 * Null until parse or setDocument succeeds; while it is null, toXMLString works on data_ as
	 * read and encode does nothing.
	 */
	protected Document doc;

	public static ES60Record read(DataInput in, int len, boolean swap) throws IOException {
		// Reads exactly len bytes; readFully throws EOFException if the stream ends first. The
		// swap flag is not used here.
		final byte[] data = new byte[len];
		in.readFully(data);
		int ts, te;
		// Finds the first '<' at or after index 2, and the element name starts just after it; for
		// example, the bytes "xx<Environment ..." give ts = 3.
		for (ts = 2; ts < data.length && data[ts] != '<'; ts++)
			;
		ts++;
		// Extends te over letters, digits and underscores, so the name stops at the first space,
		// '>' or '/'; "<Parameter>" gives the type "Parameter".
		for (te = ts; te < data.length; te++)
			if (data[te] < 'A' || data[te] > 'Z')
				if (data[te] < 'a' || data[te] > 'z')
					if (data[te] < '0' || data[te] > '9')
						if (data[te] != '_')
							break;
		String type = new String(data, ts, te - ts);

		ES80XML0 retval;
		if ("Configuration".equals(type)) {
			retval = new ES80Configuration(data);
		} else if ("Environment".equals(type)) {
			retval = new ES80Environment(data);
		} else if ("Parameter".equals(type)) {
			retval = new ES80Parameter(data);
		} else {
			// Any other name still yields a generic record holding the same bytes, with a warning
			// on standard error.
			retval = new ES80XML0(data);
			System.err.println(new StringBuilder("Unrecognised XML0 type: <").append(type).append(">").toString());
		}

		return retval;
	}

	public ES80XML0(byte[] data) {
		data_ = data;
	}

	public void parse() {
		int c;
		// Scans back to the last '>' so zero padding added by encode, or other trailing bytes, is
		// kept out of the parse; if no '>' is found, c stops at 0 and a single byte is parsed.
		for (c = data_.length - 1; c > 0; c--) {
			int b = data_[c];
			if (b == '>')
				break;
		}
		final DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		try {
			// Keep external entities and DTDs from being fetched
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbFactory.setExpandEntityReferences(false);
			final DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			doc = dBuilder.parse(new ByteArrayInputStream(data_, 0, c + 1));
			doc.normalizeDocument();
		} catch (final ParserConfigurationException pce) {
			pce.printStackTrace();
		} catch (final SAXException e) {
			e.printStackTrace();
		} catch (final IOException e) {
			e.printStackTrace();
		}
	}

	public String toXMLString() {
		// Without a document, returns the bytes up to the last '>' as text, dropping trailing
		// padding.
		if (doc == null) {
			int c;
			for (c = data_.length - 1; c > 0; c--) {
				int b = data_[c];
				if (b == '>')
					break;
			}
			return new String(data_, 0, c + 1);
		}
		final TransformerFactory transformerFactory = TransformerFactory.newInstance();
		final StringWriter writer = new StringWriter();
		try {
			final Transformer transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// Indents two spaces per level; this output property key is specific to the
			// Apache-based transformer.
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			final DOMSource source = new DOMSource(doc);
			final StreamResult result = new StreamResult(writer);
			transformer.transform(source, result);
		} catch (final TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (final TransformerException e) {
			e.printStackTrace();
		}

		// If the transform fails, the writer may hold partial output or none, and that is still
		// returned.
		return writer.toString();
	}

	@Override
	public void encode() {
		if (doc == null)
			return;

		doc.normalize();
		final String xml = toXMLString();
		// getBytes uses the platform default charset.
		final byte[] data = xml.getBytes();
		if (data.length % 4 == 0)
			data_ = data;
		else {
			// Rounds the length up to a multiple of four with zero bytes; 13 bytes become
			// (13+3)/4*4 = 16, and parse and toXMLString later drop the padding by stopping at the
			// last '>'.
			final byte[] d4 = new byte[(data.length + 3) / 4 * 4];
			System.arraycopy(data, 0, d4, 0, data.length);
			data_ = d4;
		}
	}

	/**
	 * Replaces the DOM only; encode must be called afterwards for data_ to reflect it.
	 */
	public void setDocument(Document document) {
		doc = document;
	}

	@Override
	public String toString() {
		return toXMLString();
	}
}
