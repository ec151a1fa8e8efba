package au.jalrara.marine.dataview;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;

/**
 * Information menu item.  Menu items are created from a given file, extracting
 * the title from the filename, and opening a frame showing the page when clicked
 */

public class InfoItem extends JMenuItem implements ActionListener
  {
  protected String title_;
  protected URL page_;

  /**
   * Create an info item
   * @param title - title to appear in menu [without trailing .html]
   * @param file - file name
   */
  public InfoItem(String title, File file)
    {
    super(title);
    // The URL is built from the absolute path; if it is malformed the page stays null and the
    // failure only shows when the item is clicked.
    try { page_ = new URL("file:" + file.getAbsolutePath()); }
    catch(MalformedURLException murle)
      { page_ = null; }
    title_ = title;
    addActionListener(this);
    }

  /**
   * Create an info item
   */
  public InfoItem(String title, URL url)
    {
    super(title);
    page_ = url;
    title_ = title;
    addActionListener(this);
    }

  /**
   * Create an info menu item based on the supplied help file
   * @param file - the file describing the menu item.  The menu name is taken
   *   from the filename, up to its first dot.
   */
  public InfoItem(File file)
    {
    // No title is passed, so the label comes from the file name below.
    try { page_ = new URL("file:" + file.getAbsolutePath()); }
    catch(MalformedURLException murle)
      { page_ = null; }

    String name = file.getName();
    getAccessibleContext().setAccessibleDescription("View information from "+name);
    // The check is greater than zero, so a name starting with a dot keeps its full text:
    // "Help.Guide.html" becomes "Help", while ".notes" stays ".notes".
    if(name.indexOf(".")>0)
      name = name.substring(0, name.indexOf("."));
    setText(name);
    title_ = name;

    addActionListener(this);
    }

  /**
   * Sets the title to be used for the information window.
   */
  public void setTitle(String title)
    { title_ = title; }

  /**
   * Returns the title to be used for the information window.
   */
  public String getTitle()
    { return title_; }

  /**
   * Sets the page to be used for the information window
   */
  public void setPage(URL page)
    { page_ = page; }

  /**
   * Returns the page to be used for the information window
   */
  public URL getPage()
    { return page_; }

  /**
   * Called from the menu
   */
  public void actionPerformed(ActionEvent ae)
    {
    JEditorPane info = new JEditorPane();
    info.setEditable(false);
    try
      { info.setPage(page_); }
    catch (IOException ioe)
      { ioe.printStackTrace();
        // A page that cannot be read still opens a window, showing the error text in place of the
        // page.
        info.setText("Could not read page "+page_+" : "+ioe);
        }
    JFrame infoFrame = new JFrame();
    infoFrame.setTitle(title_);
    // Each click creates a new frame, and disposing on close releases it rather than hiding it.
    infoFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    infoFrame.getContentPane().add(new JScrollPane(info));
    infoFrame.pack();
    // This runs after pack, so every window opens at 450 by 600 whatever the page's preferred
    // size.
    infoFrame.setSize(450,600);
    infoFrame.setVisible(true);
    }

  }
