/*
 * Builds the channel configuration for ASL data in the ES60 configuration structure, either from a
 * list of frequencies or from an instrument XML file. The XML path parses the file and retries
 * from the first "<?xml" declaration when the parser rejects leading bytes. parseXML() then copies
 * the first SerialNumber into the sounder name.
 */
package au.jalrara.marine.echo.asl;

import au.jalrara.marine.echo.data.es60.ES60CON;
import au.jalrara.marine.echo.data.es60.ES60Header;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Config extends ES60CON
{
	protected Document doc;

	/**
	 * One channel per frequency (Hz), with the pulse length that matches the 0.000256 s sample
	 * interval of Raw and no further calibration, so that Sv is recovered from the written power.
	 */
	public Config( double[] frequency )
	{
		swap_ = true;
		header_ = new ES60Header( 1129270832, 0 );
		survey_ = "L000";
		transect_ = "ER60";
		sounder_ = "ASL";
		Transducer[] channels = new Transducer[ frequency.length ];
		// Channel names round to whole kHz, so 38000 Hz becomes "ASL 38 kHz".
		for ( int i = 0; i < channels.length; i++ )
			channels[ i ] = new Transducer( "ASL " + Math.round( frequency[ i ] / 1000 ) + " kHz", (float)frequency[ i ], 0.001024F );
		setChannels( channels );
	}

	public Config(File xmlfile) throws SAXException, IOException, ParserConfigurationException {
        swap_ = true;
        header_ = new ES60Header(1129270832,0);
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// External general and parameter entities are switched off, and entity references are not
		// expanded while parsing.
		dbf.setFeature( "http://xml.org/sax/features/external-general-entities", false );
		dbf.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
		dbf.setExpandEntityReferences( false );
		DocumentBuilder db = dbf.newDocumentBuilder();
		try {
			doc = db.parse(xmlfile);
		}
		catch( SAXException saxe ) {
			// Data has a couple of bytes at the beginning of the file - try to skip them
			int ch = 0;
			BufferedInputStream bis = new BufferedInputStream( new FileInputStream( xmlfile ) );
			while ( ch != -1 ) {
				// The mark is set before each byte, so reset() rewinds to the '<' and the second
				// parse starts exactly at the declaration.
				bis.mark( 65536 );
				ch = bis.read();
				if ( ch == (int)'<' )
				{
					byte b[] = new byte[4];
					// A '<' not followed by "?xml" has those four bytes consumed, and the scan
					// carries on after them.
					bis.read( b );
					if ( b[0] == (int)'?' && b[1] == (int)'x' && b[2] == (int)'m' && b[3] == (int)'l' ) {
						bis.reset();
						break;
					}
				}
			}
			// Reaching end of file with no declaration rethrows the original parse error.
			if ( ch == -1 ) throw saxe;
			doc = db.parse( bis );
		}
		parseXML();
	}

	public void parseXML()
	{
		// doc is only set by the File constructor, so on a Config built from frequencies this
		// throws.
		if ( doc == null ) throw new NullPointerException();

		NodeList serialList = doc.getElementsByTagName( "SerialNumber" );
		if ( serialList.getLength() > 0 ) {
			Node serialNode = serialList.item( 0 ).getFirstChild();
			String serial = serialNode.getNodeValue();
			sounder_ = "ASL " + serial;
		}

		// Look for sounder initialisation data
		Node lac = doc.getElementsByTagName( "LogAcousticCoefficients" ).item( 0 );
		int f = -1;
		for( Node nd = lac.getFirstChild(); nd != null && ! "NumFreq".equals( nd.getNodeName() ); nd = nd.getNextSibling() );
	}
}
