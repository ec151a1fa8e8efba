/*
 * Reads per-channel numbers from an ES80 parameter XML document, whose Channel elements are found
 * by position or by ChannelID. The Channel list is fetched on first use and kept in channels;
 * removeChannel clears it so the next lookup queries the document again. Missing channels or
 * attributes and unparseable values all give NaN.
 */
package au.jalrara.marine.echo.data.es60;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ES80Parameter
    extends ES80XML0
{
    protected NodeList channels;


    public ES80Parameter(
            byte[] data)
    {
        super(data);
    }


    public int getChannelCount()
    {
        if (channels == null)
        {
            if (doc == null)
            {
                parse();
            }
            channels = doc.getDocumentElement().getElementsByTagName("Channel");
        }
        return channels.getLength();
    }


    /**
     * channel is a zero-based position among the Channel elements; out of range gives null.
     */
    public String getChannelID(
            int channel)
    {
        if (channel < 0 || channel >= getChannelCount())
            return null;
        return channels.item(channel).getAttributes().getNamedItem("ChannelID").getNodeValue();
    }


    public double getDouble(
            int channel,
            String attr)
    {
        if (channel < 0 || channel >= getChannelCount())
            return Double.NaN;
        // A missing attribute leaves value null, so the null check below returns NaN.
        Node node = channels.item(channel).getAttributes().getNamedItem(attr);
        String value = node == null ? null : node.getNodeValue();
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
     * Scans channels in order and stops at the first matching ChannelID; a Channel without
     * ChannelID is reported and passed over. If the match lacks attr, value stays null and NaN is
     * returned.
     */
    public double getDouble(
            String channelID,
            String attr)
    {
        String value = null;
        Node id;
        for (int i = 0; i < getChannelCount(); i++)
        {
            NamedNodeMap attrs = channels.item(i).getAttributes();
            id = attrs.getNamedItem("ChannelID");
            if (id == null)
            {
                System.err.println("ChannelID not found in <Parameter> ");
            }
            else if (id.getNodeValue().equals(channelID))
            {
                Node node = attrs.getNamedItem(attr);
                if (node != null)
                {
                    value = node.getNodeValue();
                }
                break;
            }
        }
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
     * Removes the Channel element at this position, so later channels move down one index; an
     * out-of-range position does nothing.
     */
    public void removeChannel(
            int channel)
    {
        if (channel < 0 || channel >= getChannelCount())
            return;
        Node unwanted = channels.item(channel);
        unwanted.getParentNode().removeChild(unwanted);
        channels = null;
    }

}
