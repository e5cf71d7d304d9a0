/*
 * Finds ftrace output files in a directory, turns their names into canonical paths and condenses
 * the paths into one label. getFtraceFileNames accepts one ftrace.out or any number of
 * ftrace.out.n.m files, never both. getFilePaths resolves the returned names under the same
 * directory, and getFileAbbr shortens that list for display.
 */
package com.zenlabex.hpc.ftraceviewer.util;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FileUtils {

  /**
   * One path comes back unchanged; for more, the first full path, a tilde and the last file's bare
   * name are joined, e.g. /d/ftrace.out.0.0 and /d/ftrace.out.1.0 give
   * "/d/ftrace.out.0.0~ftrace.out.1.0". An empty list throws from get(0).
   */
  public static String getFileAbbr(List<String> filePaths) {
    String ftraceFileHead = filePaths.get(0);
    if(1 == filePaths.size()) {
      return ftraceFileHead;
    }else{
      String ftraceFileTail = filePaths.get(filePaths.size() - 1);
      return new StringBuilder().append(ftraceFileHead).
        append("~").append(new File(ftraceFileTail).getName()).toString();
    }
  }

  /**
   * 引数のディレクトリ以下に存在するftraceファイルを取得して返す
   *
   * @param dirPath
   */
  public static List<String> getFtraceFileNames(String dirPath) throws IOException {
    // matches() needs the whole name to fit the pattern. File.list returns null when dirPath is
    // not a readable directory, which is reported as an IOException.
    String[] ftraceFileNamesSMP = new File(dirPath).list(new FilenameFilter() {
      @Override
      public boolean accept(File dir, String name) {
        return (name.matches("ftrace\\.out")) ? true : false;
      }
    });

    String[] ftraceFileNamesMPI = new File(dirPath).list(new FilenameFilter() {
      @Override
      public boolean accept(File dir, String name) {
        // Both number groups are required, so ftrace.out.3.0 matches but ftrace.out.3 does not.
        return (name.matches("ftrace\\.out\\.(\\d+)\\.(\\d+)")) ? true : false;
      }
    });

    if(ftraceFileNamesSMP == null || ftraceFileNamesMPI == null) {
      throw new IOException("can't read directory: " + dirPath);
    }

    if(2 <= ftraceFileNamesSMP.length) {
      throw new IOException("can't read multiple ftrace.out(s)");
    }

    // A single ftrace.out and ftrace.out.n.m files cannot be loaded together.
    if(1 == ftraceFileNamesSMP.length && 1 <= ftraceFileNamesMPI.length) {
      throw new IOException("can't read ftrace.out and ftrace.out.n.m at same time");
    }

    // Returns bare names, not paths, in the unspecified order File.list gives; an empty list means
    // nothing matched.
    if(1 == ftraceFileNamesSMP.length) {
      return Arrays.asList(ftraceFileNamesSMP);
    }else if(1 <= ftraceFileNamesMPI.length) {
      return Arrays.asList(ftraceFileNamesMPI);
    }else{
      return Collections.<String>emptyList();
    }
  }

  /**
   * 引数のディレクトリとファイル名のリストから，ファイルパスのりすとを返す．
   *
   * @param dirPath
   * @param fileNames
   */
  public static List<String> getFilePaths(String dirPath, List<String> fileNames) throws IOException {
    List<String> filePaths = new ArrayList<String>();
    for (String fileName : fileNames) {
      // The canonical form resolves relative parts and links, and can throw IOException.
      filePaths.add(new File(dirPath, fileName).getCanonicalPath());
    }
    return filePaths;
  }
}
