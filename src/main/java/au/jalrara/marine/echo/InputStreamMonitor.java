/*
 * A text area that shows an input stream as it arrives and reports where chosen strings appear in
 * it. A background thread reads the stream byte by byte into a synchronized buffer. It then queues
 * event-thread tasks that move the buffer into the text. The append override searches the text for
 * each registered string and tells the SearchListeners about each new match.
 */
package au.jalrara.marine.echo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * A monitor for an input stream.
 */
public class InputStreamMonitor extends JTextArea
{
   /**
    * A buffer for characters made available via. the appendChar method
    * ready for display using appendChars.
    */
   protected StringBuffer buffer_;

   /**
    * Search strings and, at the same index, the position where each string's next scan starts.
    */
   protected Vector<String> searchStrings_;
   protected Vector<Integer> searchPos_;

   /**
    * Constructor.
    */
   public InputStreamMonitor()
   { super("", 10, 60); }

   protected void monitorStream(InputStream in)
   {
      try
      { 
	 // Each byte becomes one char; reading stops quietly at end of stream or on an IOException.
	 for (int c = in.read(); c >= 0; c = in.read())
	 {
	    appendChar((char) c);
	    // One task is queued per byte, but each task drains the whole buffer, so later tasks often
	    // find it empty and return.
	    SwingUtilities.invokeLater(new Runnable()
		  { public void run() { appendChars(); } });
	 }
      }
      catch (IOException e) { }
   }

   protected synchronized void appendChar(char c)
   {
      if (buffer_ == null)
	 buffer_ = new StringBuffer();
      buffer_.append(c);
   }

   protected synchronized void appendChars()
   {
      if (buffer_ == null || buffer_.length() == 0)
	 return;

      append(buffer_.toString());
      buffer_.setLength(0);
   }

   protected void fireFound(String search, int pos)
   {
      Object[] listeners = listenerList.getListenerList();
      // Swing's listener list stores class and listener pairs, so walking it backwards in steps of
      // two calls listeners in reverse order of adding.
      for (int i = listeners.length-2; i>=0; i-=2)
      {
	 if (listeners[i]==SearchListener.class)
	    ((SearchListener)listeners[i+1]).stringFound(search, pos);
      }
   }

   public void addSearchListener(SearchListener listener)
   { listenerList.add(SearchListener.class,listener); }

   /**
    * Search strings are shared, so every listener hears matches for every string.
    */
   public void addSearchListener(SearchListener listener, String search)
   { 
      listenerList.add(SearchListener.class,listener);
      if (searchStrings_ == null)
	 searchStrings_ = new Vector<String>();
      searchStrings_.add(search);
   }

   public void addSearchString(String search)
   {
      if (searchStrings_ == null)
	 searchStrings_ = new Vector<String>();
      searchStrings_.add(search);
   }

   public void removeSearchListener(SearchListener listener)
   { listenerList.remove(SearchListener.class,listener); }

   /**
    * Arranges for the contents of the specified stream to be monitored.
    * This class will by default create a monitor thread which will
    * continuously monitor the stream until EOF.
    * @param in The input stream.
    */
   public void monitor(final InputStream in)
   {
      new Thread(new Runnable()
	    { public void run() { monitorStream(in); } }).start();
   }

   public void append(String text)
   {
      super.append(text);

      if (searchStrings_ == null)
	 return;

      if (searchPos_ == null)
	 searchPos_ = new Vector<Integer>();

      String searchable = getText();
      Enumeration searchStrings = searchStrings_.elements();
      // Positions are read from a copy because the loop adds and sets entries in the original; a
      // string added later starts at 0 and scans the whole text.
      Enumeration searchPos = new Vector<Integer>(searchPos_).elements();
      int index = 0;
      while (searchStrings.hasMoreElements())
      {
	 String search = searchStrings.nextElement().toString();
	 int pos = 0;
	 if (searchPos.hasMoreElements())
	    pos = ((Integer)searchPos.nextElement()).intValue();
	 else
	    searchPos_.add(new Integer(0));
	 int found = searchable.indexOf(search, pos);
	 while (found >= 0)
	 {
	    fireFound(search, found);
	    pos = found+1;
	    found = searchable.indexOf(search, pos);
	 }
	 // Resumes where a match could still be incomplete. With 10 characters and a 3-character
	 // string it resumes at 8, so a match that later text completes is found and earlier matches
	 // are not reported again.
	 pos = searchable.length()-search.length()+1;
	 searchPos_.set(index, new Integer(pos));
	 index++;
      }
   }
}
