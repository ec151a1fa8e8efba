package au.jalrara.marine.util.filediff;

import java.io.File;
import java.util.Collection;
import java.util.TreeSet;

/**
 * Collection of Files that all have the same name.
 * It is permitted to hold only one of each different
 * parent directory, so this restricts directories to
 * one instance of the same filename.
 */
@SuppressWarnings("serial")
public class FileList extends TreeSet<File> implements Comparable<FileList> {
  /**
   * Identity, equality, hashing and order all come from this name alone, never from the files
   * held.
   */
  protected String name_;

  public FileList(File file) {
    name_ = file.getName();
    super.add(file);
  }
  public FileList(FileList list) {
    name_ = list.name_;
    super.addAll(list);
  }
  /**
   * Determine whether this contains a list for the
   * specified filename.
   *
   * @param file Filename to compare.
   * @return <code>true</code> if name matches.
   */
  public boolean accept(File file) {
    if (file == null || !name_.equals(file.getName())) {
      return false;
    }
    return true;
  }
  public String toString() {
    return name_;
  }
  /**
   * Rejects null, files whose name differs from this list's name, and files already present.
   */
  public boolean add(File file) {
    if (!accept(file) || !super.add(file)) {
      return false;
    }
    return true;
  }
  public boolean addAll(Collection<? extends File> c) {
    boolean retval = false;
    for (File file : c) {
      retval |= add(file);
    }
    return retval;
  }
  /**
   * Lists with different names are refused as a whole; a return of false can also mean every file
   * was already present.
   */
  public boolean addAll(FileList list) {
    if (!name_.equals(list.name_) || !super.addAll(list)) {
      return false;
    }
    return true;
  }
  /**
   * Two lists with the same name are equal whatever files they hold, which lets a listing merge
   * entries found under different directories.
   */
  public int hashCode() {
    return name_.hashCode();
  }
  public boolean equals(Object o) {
    if (!(o instanceof FileList) || !name_.equals(((FileList) o).name_)) {
      return false;
    }
    return true;
  }
  public int compareTo(FileList list) {
    return name_.compareTo(list.name_);
  }
}
