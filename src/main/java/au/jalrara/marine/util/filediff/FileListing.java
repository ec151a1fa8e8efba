package au.jalrara.marine.util.filediff;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.StringTokenizer;

/**
 * List of FileLists (or names), kept sorted by name. This is a set-like
 * creature built on a list so that elements can be set; adding a FileList
 * whose name is already present merges it into the existing entry.
 * 
 * The find and read methods accept a FileFilter to allow filtering of the files
 * considered.
 */
@SuppressWarnings("serial")
public class FileListing extends ArrayList<FileList> implements SortedSet<FileList> {
  public FileListing() {
    super();
  }
  public FileListing(FileList list) {
    super();
    add(list);
  }
  public FileListing(File file) {
    super();
    add(new FileList(file));
  }
  public boolean add(File file) {
    return add(new FileList(file));
  }
  /**
   * Identify the location of the FileList with the specified name.
   * 
   * @param list
   *          The FileList to identify
   * @return The index in this list for list (which may be the index of a
   *         preceding list if list is not present).
   */
  protected int find(FileList list) {
    // Returns -1 when empty or null; otherwise the index of the match, or of the last entry below
    // the target. Callers must treat a target below get(0) apart, since it also yields 0.
    int retval = -1;
    if (list == null || size() <= 0) {
      return retval;
    }
    // Binary search
    int lo = 0;
    int hi = size();
    while (hi - lo > 1) {
      // Unsigned shift keeps the midpoint non-negative even if lo + hi overflows.
      int mid = (lo + hi) >>> 1;
      int comp = get(mid).compareTo(list);
      if (comp < 0) {
        lo = mid;
      } else if (comp > 0) {
        hi = mid;
      } else {
        lo = hi = mid;
      }
    }
    retval = lo;
    return retval;
  }
  /**
   * Extract the entries from this list whose names are also in the specified set.
   * 
   * @param diff
   *          The FileListing whose names select the entries.
   * @return The entries of this whose names are in diff.
   */
  public FileListing extract(FileListing diff) {
    // Both inputs must be sorted by name: this walks them together once. Example: this {a,b,d},
    // diff {b,c,d} gives this list's b and d entries.
    FileListing retval = new FileListing();
    Iterator<FileList> iter0 = diff.iterator();
    Iterator<FileList> iter1 = iterator();
    FileList first = next(iter0);
    FileList second = next(iter1);

    while (first != null && second != null) {
      // Skip any in diff not in this
      while (first != null && first.compareTo(second) < 0) {
        first = next(iter0);
      }
      // Skip any in this not in diff
      while (first != null && second != null && first.compareTo(second) > 0) {
        second = next(iter1);
      }
      // Keep the entry of this for any in both
      while (first != null && second != null && first.compareTo(second) == 0) {
        retval.add(second);
        first = next(iter0);
        second = next(iter1);
      }
    }
    // Don't need to do anything else for extract

    return retval;
  }
  /**
   * Check the sort order.
   * 
   * @return <CODE>true</CODE> if in order and no duplicate entries.
   */
  public boolean check() {
    FileList last = null;
    for (FileList list : this) {
      if (last != null && last.compareTo(list) >= 0) {
        return false;
      }
      last = list;
    }
    return true;
  }
  // From List<FileList>

  public void add(int pos, FileList list) {
    add(list);
  }
  public boolean addAll(int pos, Collection<? extends FileList> lists) {
    return addAll(lists);
  }
  // From Set<FileList>

  public boolean add(FileList list) {
    // Keeps the list sorted and unique by name. A new name goes in its sorted place and returns
    // true; a repeated name is merged into a new FileList that replaces the existing one, and
    // returns false.
    if (list == null) {
      return false;
    }
    // Append for the vast majority of cases
    int size = size();
    // When the new name sorts after the last entry, a plain append keeps the order, which is the
    // case when names arrive sorted.
    if (size != 0 && get(size - 1).compareTo(list) >= 0) {
      // Might need to insert (or amend)
      if (get(0).compareTo(list) > 0) {
        super.add(0, list);
        return true;
      }
      int pos = find(list);
      // pos is the matching entry or the one just before the new name, and 568 has ruled out
      // insertion before index 0, so pos + 1 is the sorted slot.
      if (get(pos).compareTo(list) == 0) {
        // Same name, so have to merge
        FileList union = new FileList(get(pos));
        union.addAll(list);
        super.set(pos, union);
        return false;
      }
      // Have entry to insert after
      super.add(pos + 1, list);
      return true;
    }
    return super.add(list);
  }
  public boolean addAll(Collection<? extends FileList> lists) {
    // Yes - could be more efficient
    boolean retval = false;
    for (FileList list : lists) {
      retval |= add(list);
    }
    return retval;
  }
  // From SortedSet<FileList>

  public Comparator<? super FileList> comparator() {
    return new Comparator<FileList>() {
      public int compare(FileList one, FileList other) {
        return one.compareTo(other);
      }
    };
  }
  public FileList first() {
    return (size() > 0) ? get(0) : null;
  }
  /**
   * Entries up to and including toElement are returned, so the upper bound is inclusive.
   */
  public FileListing headSet(FileList toElement) {
    FileListing retval = new FileListing();
    for (FileList list : this) {
      if (list.compareTo(toElement) > 0) {
        break;
      }
      retval.add(list);
    }
    return retval;
  }
  public FileList last() {
    int s = size();
    return (s > 0) ? get(s - 1) : null;
  }
  /**
   * The range includes both bounds. When fromElement sorts below every entry, find returns 0 and
   * get(0) is kept because it compares greater.
   */
  public FileListing subSet(FileList fromElement, FileList toElement) {
    FileListing retval = new FileListing();
    if (size() > 0) {
      int pos = find(fromElement);
      FileList posList = get(pos);
      if (posList.compareTo(fromElement) >= 0) {
        retval.add(posList);
      }
      for (int i = pos + 1; i < size(); i++) {
        FileList list = get(i);
        if (list.compareTo(toElement) > 0) {
          break;
        }
        retval.add(list);
      }
    }
    return retval;
  }
  public FileListing tailSet(FileList fromElement) {
    FileListing retval = new FileListing();
    if (size() > 0) {
      int pos = find(fromElement);
      FileList posList = get(pos);
      if (posList.compareTo(fromElement) >= 0) {
        retval.add(posList);
      }
      for (int i = pos + 1; i < size(); i++) {
        retval.add(get(i));
      }
    }
    return retval;
  }
  // Tricky methods
  /**
   * Calculate the difference between two FileListings. This produces the set of
   * files that are not duplicated between the two listed sets of files. The
   * file names that occur only in the first set are the first element of the
   * output, while the second set provides the second element.
   * 
   * Names are defined by their file names alone, so a file in two different
   * directories with the same name would match. Files with the same name in the
   * same directory clearly match.
   * 
   * File names (without path) are unique, thus some care is required to
   * determine whether directories are empty or not when attempting to merge
   * files and perform various actions on them.
   * 
   * @param set0
   *          The first file collection.
   * @param set1
   *          The second file collection.
   * @return Array containing all the non-duplicated files in the first listing,
   *         all the non-duplicated files in the second listing, and then all of
   *         the intersection files.
   */
  public static FileListing[] diff(FileListing set0, FileListing set1) {
    // Index 0 gets names only in set0, 1 names only in set1, and 2 a merged FileList for names in
    // both. Example: {a,b} and {b,c} give {a}, {c}, {b with both sides' files}.
    FileListing[] retval = new FileListing[3];
    for (int i = 0; i < 3; i++) {
      retval[i] = new FileListing();
    }
    Iterator<FileList> iter0 = set0.iterator();
    Iterator<FileList> iter1 = set1.iterator();
    FileList first = next(iter0);
    FileList second = next(iter1);

    // Inputs must be sorted by name; a name repeated in one input would be merged with at most one
    // entry of the other.
    while (first != null && second != null) {
      // Output first for any in 0 not in 1
      while (first != null && first.compareTo(second) < 0) {
        retval[0].add(first);
        first = next(iter0);
      }
      // Output second for any in 1 not in 0
      while (first != null && second != null && first.compareTo(second) > 0) {
        retval[1].add(second);
        second = next(iter1);
      }
      // Output the merged set for any in both
      while (first != null && second != null && first.compareTo(second) == 0) {
        FileList merge = new FileList(first);
        merge.addAll(second);
        retval[2].add(merge);
        first = next(iter0);
        second = next(iter1);
      }
    }
    // Output the remainder
    while (first != null) {
      retval[0].add(first);
      first = next(iter0);
    }
    while (second != null) {
      retval[1].add(second);
      second = next(iter1);
    }

    return retval;
  }
  /**
   * Find all the files (recursively) in specified directory tree.
   * 
   * @param root
   *          The root file or directory (should permit an list interface to all
   *          files in the directory tree).
   * @param filter
   *          The filter for the file names (required to make any sensible
   *          directory listing).
   * @param recurse
   *          Flag to descend directory tree.
   * @return Defined FileListing for the directory tree.
   */
  public static FileListing find(File root, FileFilter filter, boolean recurse) {
    FileListing retval = new FileListing();
    // Files matching the filter, including any directories it accepts, become entries;
    // subdirectories are then listed again with a directories-only filter, so recursion does not
    // depend on the filter.
    if (root.isDirectory()) {
      // listFiles returns null when the directory cannot be read, so that case is skipped.
      File[] files = root.listFiles(filter);
      if (files != null) {
        for (File file : files) {
          retval.add(new FileList(file));
        }
      }
      if (recurse) {
        FileFilter isdir = new FileFilter() {
          public boolean accept(File file) {
            return file.isDirectory();
          }
        };

        File[] dirs = root.listFiles(isdir);
        if (dirs != null) {
          for (File dir : dirs) {
            // Process directory
            FileListing dirlist = find(dir, filter, true);

            retval = merge(retval, dirlist);
          }
        }
      }
    }
    // A plain file is taken as a listing whose format comes from its suffix: .mb-1 for a datalist,
    // .tvf for a TAR listing, anything else for one name per line.
    if (root.isFile()) {
      if (root.getName().endsWith(".mb-1")) {
        retval = readDatalist(root, filter);
      } else if (root.getName().endsWith(".tvf")) {
        retval = readTar(root, filter);
      } else {
        retval = readList(root, filter);
      }
    }
    return retval;
  }
  /**
   * Find all the files (recursively) in specified directory tree.
   * Filters out directories when a filter is given.
   * 
   * @param root
   *          The root file or directory (should permit an list interface to all
   *          files in the directory tree).
   * @param filter
   *          The filter for the file names (required to make any sensible
   *          directory listing).
   * @param recurse
   *          Flag to descend directory tree.
   * @return Defined FileListing for the directory tree.
   */
  public static FileListing find(File root, final javax.swing.filechooser.FileFilter filter, boolean recurse) {
    // Adapts the Swing filter to java.io; with a filter set, directories are always rejected so
    // they never appear as names, and a null filter accepts everything.
    FileFilter ff = new FileFilter() {
      public boolean accept(File file) {
        if (filter != null) {
          if (!filter.accept(file) || file.isDirectory()) {
            return false;
          }
        }
        return true;
      }
    };
    return find(root, ff, recurse);
  }
  // Utility methods

  /**
   * Merge two FileListings. Needs to maintain the sort
   * order of the inputs, and accept duplicated
   * entries. And, of course, list all files found in
   * either input. This could use addAll(), but this is
   * much more efficient.
   *
   * @param set0 The first FileListing.
   * @param set1 The second FileListing.
   * @return All files found in either.
   */
  public static FileListing merge(FileListing set0, FileListing set1) {
    // Single linear pass over two sorted inputs; names in both become one FileList holding the
    // files of each. The output stays sorted.
    FileListing retval = new FileListing();
    Iterator<FileList> iter0 = set0.iterator();
    Iterator<FileList> iter1 = set1.iterator();
    FileList first = next(iter0);
    FileList second = next(iter1);

    while (first != null && second != null) {
      // Copy first for any in 0 not in 1
      while (first != null && first.compareTo(second) < 0) {
        retval.add(first);
        first = next(iter0);
      }
      // Copy second for any in 1 not in 0
      while (first != null && second != null && first.compareTo(second) > 0) {
        retval.add(second);
        second = next(iter1);
      }
      // Copy the intersection for any in both
      while (first != null && second != null && first.compareTo(second) == 0) {
        FileList merge = new FileList(first);
        merge.addAll(second);
        retval.add(merge);
        first = next(iter0);
        second = next(iter1);
      }
    }
    // Copy the remainder
    while (first != null) {
      retval.add(first);
      first = next(iter0);
    }
    while (second != null) {
      retval.add(second);
      second = next(iter1);
    }

    return retval;
  }
  private static FileList next(Iterator<FileList> i) {
    return (i.hasNext()) ? i.next() : null;
  }
  /**
   * Create a FileListing from a datalist file. Each line holds a filename
   * (possibly in quotes, relative to the datalist's folder) and an optional
   * format number; a format of -1 marks another datalist whose entries are
   * included.
   * 
   * @param root
   *          The datalist file.
   * @param filter
   *          The filter to apply to input files.
   * @return The filenames in the datalist.
   */
  public static FileListing readDatalist(File root, FileFilter filter) {
    FileListing retval = new FileListing();
    BufferedReader reader = null;
    try {
      reader = new BufferedReader(new FileReader(root));
      String line;
      while ((line = reader.readLine()) != null) {
        line = line.trim();
        if ("".equals(line) || line.startsWith("#")) {
          // Skip comments
          continue;
        }
        File file = null;
        // Found before the quote test, so a line with a quote only after its first character is
        // not treated as quoted.
        int quote = line.indexOf('"', 1);
        // Check for quoted filenames
        if (line.startsWith("\"") && quote > 0) {
          // Quoted filename
          file = new File(line.substring(1, quote));
          line = line.substring(quote + 1);
        }
        StringTokenizer tokens = new StringTokenizer(line);
        // Unquoted lines take their first whitespace token as the name, so unquoted names cannot
        // contain spaces.
        if (file == null) {
          // Filenames without quotes
          file = new File(tokens.nextToken());
        }
        // Relative names are taken from the datalist's folder, not the working directory.
        file = root.toPath().resolveSibling(file.toPath()).toFile();
        // And expect the token to end with the include status
        int format = 0;
        if (tokens.hasMoreTokens()) {
          try {
            format = Integer.parseInt(tokens.nextToken());
          } catch (NumberFormatException e) {
            // Ignore for now
          }
        }
        // A non-numeric format counts as 0, so that line is a plain entry. A -1 entry is read as a
        // nested datalist, and is not checked against the filter.
        if (format == -1) {
          // External file
          retval = merge(retval, readDatalist(file, filter));
        } else {
          if (filter == null || filter.accept(file)) {
            retval.add(file);
          }
        }
      }
    } catch (FileNotFoundException e) {
      // Nothing to do
    } catch (IOException e) {
      // Nothing to do
    } finally {
      try {
        if (reader != null) {
          reader.close();
        }
      } catch (IOException e) {
        // Nothing to do
      }
    }

    return retval;
  }
  /**
   * Create a FileListing from a filelist. These have on each line a
   * filename (possibly in quotes).
   * 
   * @param root
   *          The list file.
   * @param filter
   *          The filter to apply to input files.
   * @return The filenames in the list.
   */
  public static FileListing readList(File root, FileFilter filter) {
    FileListing retval = new FileListing();
    BufferedReader reader = null;
    try {
      reader = new BufferedReader(new FileReader(root));
      String line;
      while ((line = reader.readLine()) != null) {
        line = line.trim();
        if ("".equals(line) || line.startsWith("#")) {
          // Skip comments
          continue;
        }
        // Check for quoted filenames
        if (line.startsWith("\"")) {
          int quote = line.indexOf('"', 1);
          if (quote > 0) {
            // Quoted filename
            line = line.substring(1, quote);
          }
        }
        File file = new File(line);
        if (filter == null || filter.accept(file)) {
          retval.add(file);
        }
      }
    } catch (FileNotFoundException e) {
      // Nothing to do
    } catch (IOException e) {
      // Nothing to do
    } finally {
      try {
        if (reader != null) {
          reader.close();
        }
      } catch (IOException e) {
        // Nothing to do
      }
    }

    return retval;
  }
  /**
   * Create a FileListing from a listing obtained from a TAR file.
   * Where a line has a colon, the file name is taken from after the
   * first space following that colon.
   * 
   * @param root The TAR listing file.
   * @param filter The filter for file inclusion.
   * @return The file list for one pass processing.
   */
  public static FileListing readTar(File root, FileFilter filter) {
    FileListing retval = new FileListing();
    BufferedReader reader = null;
    try {
      reader = new BufferedReader(new FileReader(root));
      String line;
      while ((line = reader.readLine()) != null) {
        // Filename follows the first space after a colon
        int colon = line.indexOf(':');
        // Example: "-rw-r--r-- u/g 10 2000-01-01 12:00 dir/x.raw" has its colon in the time, so
        // the name is what follows the next space, "dir/x.raw". Lines with no colon are used
        // whole, and blank lines are not skipped.
        if (colon > 0) {
          int space = line.indexOf(' ', colon);
          if (space > 0) {
            line = line.substring(space + 1);
          }
        }
        File file = new File(line.trim());
        if (filter == null || filter.accept(file)) {
          retval.add(file);
        }
      }
    } catch (FileNotFoundException e) {
      // Nothing to do
    } catch (IOException e) {
      // Nothing to do
    } finally {
      try {
        if (reader != null) {
          reader.close();
        }
      } catch (IOException e) {
        // Nothing to do
      }
    }

    return retval;
  }
}
