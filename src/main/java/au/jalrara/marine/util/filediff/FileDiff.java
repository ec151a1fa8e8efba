package au.jalrara.marine.util.filediff;

import au.jalrara.marine.util.CenteredBox;
import au.jalrara.marine.util.LeftBox;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

/**
 * GUI for looking at the difference between two lists of files.
 * Produces two lists of unique files (those found in one
 * list but not the other), and a list of the files found in both
 * lists. This can invoke extra actions via the action listener
 * interface.
 */
public class FileDiff extends JPanel
{
  /**
   * LEFT/RIGHT index the two source sides and UNIQUE_LEFT/UNIQUE_RIGHT/BOTH index the three result
   * panels; the first two pairs share values, so the same index selects a side's chooser and its
   * unique-results panel.
   */
  public static final int LEFT       = 0;
  public static final int RIGHT      = 1;
  public static final int UNIQUE_LEFT  = 0;
  public static final int UNIQUE_RIGHT = 1;
  public static final int BOTH       = 2;
  /**
   * Arrays are indexed by LEFT/RIGHT; each is replaced by the merged listing on every diff().
   */
  protected FileListing[] source  = new FileListing[2];
  /**
   * Indexed by UNIQUE_LEFT, UNIQUE_RIGHT, BOTH; diff() replaces the whole array with the output of
   * FileListing.diff.
   */
  protected FileListing[] results = new FileListing[3];
  protected JFileChooser[]    choice;
  protected JList[]           filelists;
  protected JList[]           files;
  protected JPanel[]          actions;
  protected JTextArea[]       dir;
  protected JTextField[]      count;

  public FileDiff()
  {
    // Create dialog boxes
    choice = new JFileChooser[2];
    // Choosers sit embedded without OK/Cancel buttons, so diff() reads whatever is currently
    // selected in them.
    for (int side = LEFT; side <= RIGHT; side++) {
      source[side] = new FileListing();
      choice[side] = new JFileChooser();
      
      // Set up for directory selection
      choice[side].setControlButtonsAreShown(false);
      choice[side].setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      choice[side].setMultiSelectionEnabled(true);
    }
     
    // Set up display for results
    dir = new JTextArea[3];
    count = new JTextField[3];
    filelists = new JList[3];
    files     = new JList[3];
    actions   = new JPanel[3];
    for (int index = UNIQUE_LEFT; index <= BOTH; index++)
    {
      // Copied into a final local so the anonymous listener captures this panel's index rather
      // than the loop variable.
      final int panelIndex = index;
      results[index] = new FileListing();
      
      // Create text areas and lists that are placed appropriately
      dir[index] = new JTextArea(" ");
      dir[index].setEditable(false);
      
      count[index] = new JTextField(" ");
      count[index].setEditable(false);
      
      filelists[index] = new JList();
      filelists[index].setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
      // Selecting names in the upper list fills the lower list with every File holding those
      // names.
      filelists[index].addListSelectionListener(new ListSelectionListener() {
        public void valueChanged(ListSelectionEvent arg0) {
          selectionChanged(panelIndex);
        }
      });
      
      files[index] = new JList();
      files[index].setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
      
      // Set up a panel for actions over this file collection
      actions[index] = new JPanel(new GridLayout(1, 1));
    }
     
    // Create button for diff execution
    JButton diffButton = new JButton("Difference");
    diffButton.addActionListener(new ActionListener() {
       public void actionPerformed(ActionEvent ae) {diff();}
    });
     
    // Pack the components together
    Box choosers = new Box(BoxLayout.LINE_AXIS);
    choosers.add(choice[LEFT]);
    choosers.add(choice[RIGHT]);

    // Panels are built in index order, so labels[i] pairs with listPane[i]; the two unique panels
    // share the text "Unique to" and are told apart by the directory area below it.
    Box[] listPane = new Box[3];
    String[] labels = new String[] {"Unique to", "Unique to", "Found in both"};
    for (int index = UNIQUE_LEFT; index <= BOTH; index++) {
      listPane[index] = new Box(BoxLayout.PAGE_AXIS);
                
      // Reduce the minimum size of the lists so they do not
      // squeeze the other components out of view.
      filelists[index].setMinimumSize(new Dimension(0, 0));
      files[index].setMinimumSize(new Dimension(0, 0));

      listPane[index].add(new LeftBox(new JLabel(labels[index])));
      listPane[index].add(new JScrollPane(dir[index]));

      // Need to avoid the count taking up lots of space
      LeftBox countPane = new LeftBox(count[index]);
      // Caps the width at 1000 while keeping the preferred height, so the box layout cannot
      // stretch the count field vertically.
      countPane.setMaximumSize(new Dimension(1000, countPane.getPreferredSize().height));
      listPane[index].add(countPane);

      JScrollPane flscroll = new JScrollPane(filelists[index]);
      JScrollPane fscroll = new JScrollPane(files[index]);
      JSplitPane listingPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, flscroll, fscroll);
      listPane[index].add(new LeftBox(listingPane));
      listPane[index].add(actions[index]);
                
      // Reduce the minimum size of the pane so it does not
      // squeeze the other components out of view.
      listPane[index].setMinimumSize(new Dimension(0, 0));
    }
    // Visual order is unique-left, both, unique-right, so the shared names sit between the two
    // sides.
    JSplitPane leftPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, listPane[UNIQUE_LEFT], listPane[BOTH]);
    JSplitPane rightPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftPane, listPane[UNIQUE_RIGHT]);
    Box listsPane = new Box(BoxLayout.LINE_AXIS);
    listsPane.add(rightPane);

    Box mainPane = new Box(BoxLayout.PAGE_AXIS);
    mainPane.add(choosers);
    mainPane.add(new CenteredBox(diffButton));
    mainPane.add(listsPane);
    
    setLayout(new GridLayout(1,1));
    add(mainPane);
  }
  
  /**
   * List selection changed, so update the files that
   * are highlighted.
   *
   * @param side The result list side.
   */
  protected void selectionChanged(int side)
  {
    // Each selected value is a FileList placed by diff(), so the cast holds; an empty selection
    // clears the lower list.
    Object[] selection = filelists[side].getSelectedValues();
    Vector<File> list = new Vector<File>();
    for (Object sel : selection) {
      list.addAll((FileList) sel);
    }
    files[side].setListData(list);
  }
  
  /**
   * Generate the difference lists. Updates the contents of
   * all the display boxes.
   */
  protected void diff()
  {
    // With multi-selection enabled, every selected directory on a side is scanned and merged into
    // one listing.
    File[] files0 = choice[LEFT].getSelectedFiles();
    File[] files1 = choice[RIGHT].getSelectedFiles();
    // Only the left chooser's filter is consulted; filters are added and set only on the left
    // chooser, and the same filter is applied to both sides.
    FileFilter filter = choice[LEFT].getFileFilter();

    // Reports which side lacks a selection: "both" when neither has one, otherwise the empty side,
    // then returns without touching the previous results.
    if (files0.length == 0 || files1.length == 0) {
      String side = "both";
      if (files0.length == 0) {
        if (files1.length != 0) {
          side = "left";
        }
      } else {
        side = "right";
      }
      String message = "Directory not selected in " + side;
      JOptionPane.showMessageDialog(this, message, "No Selection", JOptionPane.ERROR_MESSAGE);
      return;
    }

    // List files in each directory
    dir[LEFT].setText(files0[0].getAbsolutePath());
    dir[RIGHT].setText(files1[0].getAbsolutePath());
    // The first directory seeds the listing; each further one is merged so that names found in
    // several directories become one FileList holding all their files.
    FileListing left = FileListing.find(files0[0], filter, true);
    for (int i = 1; i < files0.length; i++) {
      left = FileListing.merge(left, FileListing.find(files0[i], filter, true));
      dir[LEFT].setText(dir[LEFT].getText() + "\n" + files0[i].getAbsolutePath());
    }
    FileListing right = FileListing.find(files1[0], filter, true);
    for (int i = 1; i < files1.length; i++) {
      right = FileListing.merge(right, FileListing.find(files1[i], filter, true));
      dir[RIGHT].setText(dir[RIGHT].getText() + "\n" + files1[i].getAbsolutePath());
    }
    
    // Get difference
    results = FileListing.diff(left, right);
    // Sources are kept so deleteDuplicates can later pick out the actual files on one side by
    // name.
    source[LEFT] = left;
    source[RIGHT] = right;
    
    // Put the output in the lists
    for (int i = 0; i <= BOTH; i++) {
      // Each result entry is a FileList whose toString is the bare name, so the list shows names
      // and not paths.
      filelists[i].setListData(results[i].toArray());
      count[i].setText(Integer.toString(results[i].size()));
    }
    
    // And let any listeners know
    fireActionPerformed();
  }
  
  public void addFileFilter(FileFilter filter)
  {
    choice[LEFT].addChoosableFileFilter(filter);
  }

  public void setFileFilter(FileFilter filter) {
    choice[LEFT].setFileFilter(filter);
  }
  
  public JFileChooser getChooser(int side)
  {
    return choice[side];
  }

  /**
   * Any side other than LEFT or RIGHT (for example BOTH) sets the starting directory of both
   * choosers.
   */
  public void setDirectory(File dir, int side) {
    if (side != RIGHT) {
      choice[LEFT].setCurrentDirectory(dir);
    }
    if (side != LEFT) {
      choice[RIGHT].setCurrentDirectory(dir);
    }
  }
  
  /**
   * Returns null for any side other than LEFT or RIGHT; otherwise the newline-separated paths
   * scanned in the last diff().
   */
  public String getDirectories(int side) {
    String retval = null;
    if (side == LEFT || side == RIGHT) {
      retval = dir[side].getText();
    }
    return retval;
  }

  /**
   * Get actual file collections (as opposed to list entries).
   *
   * @param type Desired difference results (UNIQUE_LEFT, UNIQUE_RIGHT or BOTH).
   * @return The files generated by the (unique) diff.
   */
  public FileList[] getFileLists(int type) {
    // type must be UNIQUE_LEFT, UNIQUE_RIGHT or BOTH, otherwise the array index is out of range.
    return (FileList[]) results[type].toArray(new FileList[0]);
  }
  /**
   * box indexes the result panels; the result is the union of files under every selected name,
   * empty when nothing is selected.
   */
  public File[] getSelectedFiles(int box) {
    Object[] selection = filelists[box].getSelectedValues();
    ArrayList<File> list = new ArrayList<File>();
    for (Object sel : selection) {
      list.addAll((FileList) sel);
    }
    return list.toArray(new File[list.size()]);
  }

  /**
   * Delete the files from the specified source list whose names are found in both lists.
   *
   * @param from Side to delete from (LEFT or RIGHT).
   */
  public void deleteDuplicates(int from) {
    // Only files on the chosen side whose names also appear on the other side are taken; files on
    // the other side are left alone.
    FileListing lists = source[from].extract(results[BOTH]);
    ArrayList<File> files = new ArrayList<File>();
    for (FileList list : lists) {
      files.addAll(list);
    }
    File[] del = files.toArray(new File[files.size()]);
    // Do we actually want to delete these?
    if (JOptionPane.showConfirmDialog(this,
      new JScrollPane(new JList(del)),
      "Delete these " + del.length + " files?",
      JOptionPane.YES_NO_OPTION,
      JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION)
    {
      return;
    }
    // The return value of delete() is ignored, so a file that cannot be removed is skipped
    // silently.
    for (File file : del) {
      file.delete();
    }
  }

  /**
   * Set the component in the action panel for a set.
   *
   * @param set Set for the action (UNIQUE_LEFT, UNIQUE_RIGHT or BOTH).
   * @param comp Component to place in the panel.
   */
  public void setActionPanel(int set, Component comp) {
    // An out-of-range index is ignored; any earlier component in the panel is replaced, since the
    // GridLayout(1,1) holds one cell.
    if (set >= UNIQUE_LEFT && set <= BOTH) {
      actions[set].removeAll();
      actions[set].add(comp);
    }
  }

  public void addActionListener(ActionListener l) {
    listenerList.add(ActionListener.class, l);
  }

  public void removeActionListener(ActionListener l) {
    listenerList.remove(ActionListener.class, l);
  }

  /**
   * Listener list entries come in (class, listener) pairs, so the loop steps by two; the event is
   * built once, lazily, and shared by all listeners.
   */
  protected void fireActionPerformed()
  {
    Object[] listeners = listenerList.getListenerList();
    ActionEvent e = null;
    // Process the listeners last to first.
    for (int i = listeners.length - 2; i >= 0; i -= 2) {
      if (listeners[i] == ActionListener.class) {
        if (e == null) {
          e = new ActionEvent(this,
                              ActionEvent.ACTION_PERFORMED,
                              "Difference");
        }
        ((ActionListener) listeners[i+1]).actionPerformed(e);
      }
    }
  }
  
  public static void main(String[] args)
  {
    FileDiff diff = new FileDiff();
    // Standalone use shows only names ending in .raw, in any letter case (and the folders, so
    // the left chooser can still browse).
    FileFilter raw = new FileFilter() {
      public boolean accept(File file) {
        return file.isDirectory() || file.getName().toLowerCase().endsWith(".raw");
      }
      public String getDescription() {
        return "*.raw";
      }
    };
    diff.addFileFilter(raw);
    diff.setFileFilter(raw);
      
    JFrame frame = new JFrame("File difference");
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.setContentPane(diff);
    frame.pack();
    frame.setVisible(true);
  }
}
