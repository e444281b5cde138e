package com.nokia.phone.sdk.concept.mirrors.fca;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Stand-in for the host's file connection config mirror, which can't be had here: the system
 * properties come from a properties file, and the roots are the subfolders of the served folder.
 */
public class FCConfigMirror {

  private File folder;
  private File properties;
  private boolean removeableRoots;

  public FCConfigMirror(File folder, File properties, boolean removeableRoots) {
    this.folder = folder;
    this.properties = properties;
    this.removeableRoots = removeableRoots;
  }

  public Object call(String function) throws IOException {
    if (function.equals("getSystemProperties")) {
      // name/value pairs, one after the other
      Properties pairs = new Properties();
      try (InputStream in = new FileInputStream(properties)) {
        pairs.load(in);
      }
      List<String> result = new ArrayList<String>();
      for (String name : pairs.stringPropertyNames()) {
        result.add(name);
        result.add(pairs.getProperty(name));
      }
      return result.toArray(new String[0]);
    }
    if (function.equals("listRoots")) {
      List<String> roots = new ArrayList<String>();
      for (File root : folder.listFiles()) {
        if (root.isDirectory()) {
          roots.add(root.getName() + "/");
        }
      }
      String[] result = roots.toArray(new String[0]);
      Arrays.sort(result);
      return result;
    }
    if (function.equals("removeableRoots")) {
      return Boolean.valueOf(removeableRoots);
    }
    throw new IOException("Unknown function " + function);
  }
}
