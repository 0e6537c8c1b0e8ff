/*
 * Joins FileFilter, FilenameFilter and PathFilter so one object can serve all three filter APIs.
 */
package app.io;

import java.io.FileFilter;
import java.io.FilenameFilter;

import org.apache.commons.io.file.PathFilter;

public interface IoFilter extends FileFilter, FilenameFilter, PathFilter {

    String[] EMPTY_STRING_ARRAY = new String[0];
}
