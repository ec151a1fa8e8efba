/*
 * Reads channel settings from an ES80 XML configuration held as bytes, and can rebuild it to hold
 * chosen channels only. The XML is parsed into doc on first use through the inherited parse.
 * Lookups start from a Channel element found by its ChannelID attribute. An attribute missing on
 * the Channel is sought on its Transducer and then on its Transceiver, and numeric reads give NaN
 * for absent or unreadable values. Per-pulse-length values such as Gain are picked by where the
 * pulse length sits in a semicolon-separated list.
 */
package au.jalrara.marine.echo.data.es60;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ES80Configuration
    extends ES80XML0
{
    /**
     * ChannelIDs of every Channel element in document order, built on demand by getChannels and
     * reset by setChannels so it is rebuilt after the document changes.
     */
    protected String[] channels_;


    public ES80Configuration(
            byte[] data)
    {
        super(data);
    }


    /* customisation routines */

    protected Element getAncestor(
            String nodeName,
            String attrName,
            String attrValue,
            String ancestorName)
    {
        if (doc == null)
        {
            parse();
        }
        // Returns the first ancestor-or-self named ancestorName of the first nodeName element
        // whose attrName equals attrValue; a match with no such ancestor is skipped and the search
        // goes on. Example: getTransceiver passes Channel, ChannelID, the ID and Transceiver, and
        // gets back the Transceiver enclosing that channel.
        NodeList channels = doc.getElementsByTagName(nodeName);
        Node node;
        Node attrNode;
        for (int i = 0; i < channels.getLength(); i++)
        {
            attrNode = channels.item(i).getAttributes().getNamedItem(attrName);
            if (attrNode != null && attrValue.equals(attrNode.getNodeValue()))
            {
                for (node = channels.item(i); node != null; node = node.getParentNode())
                {
                    if (ancestorName.equals(node.getNodeName()))
                    {
                        return (Element) node;
                    }
                }
            }
        }
        return null;
    }


    /**
     * Deletes every element named tag together with the text node just before it; doc must already
     * be parsed, as setChannels ensures. The list from getElementsByTagName follows later changes
     * to the document, so it is walked from the end: removing item i leaves items 0 to i-1 where
     * they were.
     */
    protected void removeNodes(
            String tag)
    {
        NodeList tnodes = doc.getElementsByTagName(tag);
        Node space;
        Node unwanted;
        Node parent;
        int nt = tnodes.getLength();
        for (int i = nt - 1; i >= 0; i--)
        {
            unwanted = tnodes.item(i);
            space = unwanted.getPreviousSibling();
            parent = unwanted.getParentNode();
            parent.removeChild(unwanted);
            if (space.getNodeType() == Node.TEXT_NODE)
            {
                parent.removeChild(space);
            }
        }
    }


    /**
     * Builds the cache on first call from the ChannelID of every Channel element, and returns the
     * cached array itself rather than a copy.
     */
    public String[] getChannels()
    {
        if (channels_ == null)
        {
            if (doc == null)
            {
                parse();
            }
            NodeList channels = doc.getElementsByTagName("Channel");
            channels_ = new String[channels.getLength()];
            for (int i = 0; i < channels_.length; i++)
            {
                channels_[i] = channels.item(i).getAttributes().getNamedItem("ChannelID").getNodeValue();
            }
        }
        return channels_;
    }


    /**
     * Gives the zero-based position of channelID in getChannels order, -1 when absent and -2 for a
     * null ID; ES60Point.getChannel counts from one, so the two differ by one for the same
     * channel.
     */
    public int channelNo(
            String channelID)
    {
        if (channels_ == null)
        {
            getChannels();
        }
        if (channelID == null)
        {
            return -2;
        }
        for (int i = 0; i < channels_.length; i++)
        {
            if (channelID.equals(channels_[i]))
            {
                return i;
            }
        }
        return -1;
    }


    public Node getTransceiver(
            String channelID)
    {
        return getAncestor("Channel", "ChannelID", channelID, "Transceiver");
    }


    /**
     * Only direct children of the document element are searched, so a same-named element deeper
     * down is never returned; the first match wins.
     */
    public Element getTopElement(
            String tagName)
    {
        if (doc == null)
        {
            parse();
        }
        Element configuration = doc.getDocumentElement();
        Node node;
        NodeList children = configuration.getChildNodes();
        for (int i = 0; i < children.getLength(); i++)
        {
            node = children.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(tagName))
            {
                return (Element) node;
            }
        }
        return null;
    }


    public Element getChannel(
            String channelID)
    {
        if (doc == null)
        {
            parse();
        }
        NodeList channels = doc.getElementsByTagName("Channel");
        for (int i = 0; i < channels.getLength(); i++)
        {
            if (channels.item(i).getAttributes().getNamedItem("ChannelID").getNodeValue().equals(
                    channelID))
            {
                return (Element) channels.item(i);
            }
        }
        return null;
    }


    /**
     * Looks for attr on the Channel element, then on its Transducer, then on the Channel's
     * grandparent, which in the Transceiver, Channels, Channel nesting that setChannels builds is
     * the Transceiver. Returns null if the channel or attribute is missing.
     */
    public String getChannelAttr(
            String channelID,
            String attr)
    {
        Node node;
        Element channel = getChannel(channelID);
        if (channel == null)
            return null;
        node = channel.getAttributes().getNamedItem(attr);
        if (node == null)
        { // Need to search <Transducer> element
            NodeList transducerList = channel.getElementsByTagName("Transducer");
            // Several Transducer elements only cause a warning and the first is used; none ends
            // the search with null, so the Transceiver is not consulted then.
            if (transducerList.getLength() != 1)
            {
                System.err.println("Channel " + channelID + " has " + transducerList.getLength()
                    + " <Tranducer> elements");
                if (transducerList.getLength() == 0)
                {
                    return null;
                }
            }
            node = transducerList.item(0).getAttributes().getNamedItem(attr);
        }
        if (node == null)
        { // Search <Transceiver> element
            node = channel.getParentNode().getParentNode().getAttributes().getNamedItem(attr);
        }
        if (node == null)
        {
            return null;
        }
        return node.getNodeValue();
    }


    public double getDouble(
            String channelID,
            String attr)
    {
        String value = getChannelAttr(channelID, attr);
        if (value != null)
        {
            try
            {
                return Double.parseDouble(value);
            }
            catch (NumberFormatException nfe)
            {
                System.err.println("Parameter " + attr + " = " + value);
                return Double.NaN;
            }
        }
        return Double.NaN;
    }


    /**
     * Splits on semicolons into one double per field; a bad field becomes NaN in place so
     * positions stay aligned, and a missing attribute gives null. Example: "0.000256;x;0.001024"
     * gives {0.000256, NaN, 0.001024}.
     */
    public double[] getDoubles(
            String channelID,
            String attr)
    {
        String value = getChannelAttr(channelID, attr);
        double[] retval = null;
        if (value != null)
        {
            String[] values = value.split(";");
            retval = new double[values.length];
            for (int i = 0; i < values.length; i++)
            {
                try
                {
                    retval[i] = Double.parseDouble(values[i]);
                }
                catch (NumberFormatException nfe)
                {
                    System.err.println("Parameter " + attr + "[" + i + "] = " + values[i]);
                    retval[i] = Double.NaN;
                }
            }
        }
        return retval;
    }


    /**
     * Returns the attr entry at the same position as pulselength in PulseDuration, or failing that
     * in PulseDurationFM. Example: PulseDuration "0.000256;0.000512" and Gain "25.1;25.6" with
     * pulselength 0.000512 match at index 1 and give 25.6. Matching is exact double equality; a
     * match past the end of the attr list is skipped, the first usable match wins, and NaN means
     * none was found.
     */
    public double getDouble(
            String channelID,
            String attr,
            double pulselength)
    {
        double[] gains = getDoubles(channelID, attr);
        if (gains == null)
        {
            return Double.NaN;
        }

        double[] pulselengths = getDoubles(channelID, "PulseDuration");
        if (pulselengths != null)
        {
            for (int i = 0; i < pulselengths.length; i++)
            {
                if (pulselengths[i] == pulselength)
                {
                    if (i < gains.length)
                    {
                        return gains[i];
                    }
                }
            }
        }

        pulselengths = getDoubles(channelID, "PulseDurationFM");
        if (pulselengths != null)
        {
            for (int i = 0; i < pulselengths.length; i++)
            {
                if (pulselengths[i] == pulselength)
                {
                    if (i < gains.length)
                    {
                        return gains[i];
                    }
                }
            }
            return Double.NaN;
        }
        return Double.NaN;
    }


    public double getGain(
            String channelID,
            double pulselength)
    {
        return getDouble(channelID, "Gain", pulselength);
    }


    public double getSaCorrection(
            String channelID,
            double pulselength)
    {
        return getDouble(channelID, "SaCorrection", pulselength);
    }


    /**
     * Minimal ES80 test configuration synthesis
     * 
     * @param channel the channels to include
     * @param config the configurations the channels are taken from, one per channel
     */

    public void setChannels(
            String[] channel,
            ES80Configuration[] config)
    {
        if (doc == null)
        {
            parse();
        }
        // The document is emptied of transceivers and transducers and channels_ cleared before
        // refilling; config[ch] supplies channel[ch], so config needs at least as many entries as
        // channel.
        removeNodes("Transceiver");
        removeNodes("Transducer");
        channels_ = null;
        Element transceivers = getTopElement("Transceivers");
        Element transducers = getTopElement("Transducers");

        for (int ch = 0; ch < channel.length; ch++)
        {
            String channelID = channel[ch];
            // The transceiver is deep-cloned before pruning so the source configuration keeps all
            // its channels.
            Element cTransceiver = (Element) config[ch].getTransceiver(channelID);
            // Clone transceiver
            cTransceiver = (Element) cTransceiver.cloneNode(true);
            String transcieverName = cTransceiver.getAttribute("TransceiverName");

            // Hunt for and keep only the channel of interest in the cloned transceiver
            Node channelNode = null;
            NodeList tChannels = cTransceiver.getElementsByTagName("Channel");
            Element ctChannel;
            // Walked from the end because the list follows removals; the wanted channel is kept in
            // channelNode and the others are deleted with their preceding text node.
            for (int i = tChannels.getLength(); --i >= 0;)
            {
                ctChannel = (Element) tChannels.item(i);
                if (channelID.equals(ctChannel.getAttribute("ChannelID")))
                {
                    channelNode = ctChannel;
                }
                else
                { // Descend and remove unwanted channels
                    Node space;
                    Node unwanted;
                    Node parent;
                    unwanted = tChannels.item(i);
                    space = unwanted.getPreviousSibling();
                    parent = unwanted.getParentNode();
                    parent.removeChild(unwanted);
                    if (space.getNodeType() == Node.TEXT_NODE)
                    {
                        parent.removeChild(space);
                    }
                }
            }

            // Check for a transceiver with the required name:
            NodeList tList = transceivers.getElementsByTagName("Transceiver");
            // A transceiver of the same name added for an earlier channel receives only this
            // channel under its Channels element; otherwise the whole pruned clone is moved in.
            // adoptNode moves the node into doc rather than copying it.
            boolean found = false;
            for (int i = 0; i < tList.getLength(); i++)
            {
                if (transcieverName.equals(((Element) tList.item(i)).getAttribute("TransceiverName")))
                { // We don't need a new transceiver
                    found = true;
                    NodeList tchannels = ((Element) tList.item(i)).getElementsByTagName("Channels"); // only 1 per Transceiver
                    tchannels.item(0).appendChild(doc.adoptNode(channelNode));
                }
            }
            if (!found)
            { // Copy the filtered transceiver into this configuration
                transceivers.appendChild(doc.adoptNode(cTransceiver));
            }

            // Nodes for transducers referenced by the cloned channel:
            NodeList cDucers = ((Element) channelNode).getElementsByTagName("Transducer");
            // Each Transducer under the kept channel is matched by TransducerName in the source
            // Transducers section, and the first match is deep-copied in with importNode, leaving
            // the source unchanged.
            for (int i = 0; i < cDucers.getLength(); i++)
            {
                Node cDucer = cDucers.item(i);
                // Which transducer is this?
                String transducerName = ((Element) cDucer).getAttribute("TransducerName");
                // Find it in the source configuration
                Element cTransducers = (Element) config[ch].doc.getElementsByTagName("Transducers").item(0);
                NodeList cTrans = cTransducers.getElementsByTagName("Transducer");
                for (int tr = 0; tr < cTrans.getLength(); tr++)
                {
                    if (transducerName.equals(((Element) cTrans.item(tr)).getAttribute("TransducerName")))
                    {
                        transducers.appendChild(doc.importNode(cTrans.item(tr), true));
                        break;
                    }
                }
            }
        }
    }
}
