package com.nokia.phone.sdk.concept.mirrors.fca;

import com.nokia.phone.sdk.concept.fca.IFileType;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorInputStream;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Stand-in for the host's file connection mirror, which can't be had here. It does each call of
 * ProtocolMirrorImpl on a folder of this machine whose subfolders are the roots: root "c/" is the
 * subfolder c. A handle, which open returns, names a path within a root. Names compare without
 * case, so they are kept in lower case.
 */
public class FCConnectionMirror {

  private File folder;
  private Map<Integer, Handle> handles = new HashMap<Integer, Handle>();
  private Set<File> hidden = new HashSet<File>();
  private int nextHandle = 1;

  private static class Handle {
    File root;
    /** The path within the root, without a trailing "/"; "" for the root itself. */
    String path;
    boolean write;

    File file() {
      return new File(root, path);
    }
  }

  public FCConnectionMirror(File folder) {
    this.folder = folder;
  }

  /**
   * Reads the call's arguments, each in the order ProtocolMirrorImpl writes them, then does the
   * work and returns the result, or null for a call that has none.
   */
  public synchronized Object call(String function, MirrorInputStream in) throws IOException {
    String id = in.readUTF();
    if (function.equals("open")) {
      String path = in.readUTF();
      int mode = in.readInt();
      in.readBoolean();
      Handle handle = new Handle();
      handle.root = root(id);
      handle.path = strip(path.toLowerCase());
      handle.write = (mode & 2) != 0;
      handles.put(Integer.valueOf(nextHandle), handle);
      return Integer.valueOf(nextHandle++);
    }
    if (function.equals("getFileType")) {
      String path = in.readUTF() + "/";
      if (!new File(folder, strip(id)).isDirectory()) {
        return Integer.valueOf(IFileType.UNKNOWN);
      }
      return Integer.valueOf(path.startsWith("system/") ? IFileType.SYSTEM : IFileType.PUBLIC);
    }
    if (function.equals("availableSize")) {
      return Long.valueOf(root(id).getUsableSpace());
    }
    if (function.equals("totalSize")) {
      return Long.valueOf(root(id).getTotalSpace());
    }
    if (function.equals("usedSize")) {
      File root = root(id);
      return Long.valueOf(root.getTotalSpace() - root.getFreeSpace());
    }

    Integer number = Integer.valueOf(in.readInt());
    Handle handle = handles.get(number);
    if (function.equals("readBytes")) {
      // up to len bytes from file position off; none at the end of the file
      in.readByteArray();
      int off = in.readInt();
      int len = in.readInt();
      try (RandomAccessFile file = new RandomAccessFile(file(handle), "r")) {
        byte[] b = new byte[(int) Math.max(0, Math.min(len, file.length() - off))];
        file.seek(off);
        file.readFully(b);
        return b;
      }
    }
    if (function.equals("writeBytes")) {
      byte[] b = in.readByteArray();
      int off = in.readInt();
      int len = in.readInt();
      try (RandomAccessFile file = new RandomAccessFile(file(handle), "rw")) {
        file.seek(off);
        file.write(b, 0, len);
      }
      return Integer.valueOf(len);
    }
    if (function.equals("truncate")) {
      long size = in.readLong();
      try (FileChannel file = FileChannel.open(file(handle).toPath(), StandardOpenOption.WRITE)) {
        file.truncate(size);
      }
      return null;
    }
    if (function.equals("directorySize")) {
      boolean withSubDirs = in.readBoolean();
      return Long.valueOf(size(file(handle), withSubDirs));
    }
    if (function.equals("filteredlist")) {
      String filter = in.readUTF();
      boolean includeHidden = in.readBoolean();
      return list(file(handle), filter, includeHidden);
    }
    if (function.equals("rename")) {
      String name = in.readUTF().toLowerCase();
      File from = file(handle);
      File to = new File(from.getParentFile(), name);
      Files.move(from.toPath(), to.toPath());
      if (hidden.remove(from)) {
        hidden.add(to);
      }
      handle.path = parentPath(handle) + name;
      return null;
    }
    if (function.equals("getNewPath")) {
      String name = in.readUTF().toLowerCase();
      return newPath(handle(handle), name);
    }
    if (function.equals("setFileConnection")) {
      String name = in.readUTF().toLowerCase();
      String path = newPath(handle(handle), name);
      if (!new File(handle.root, path).isDirectory()) {
        throw new IllegalArgumentException("No directory " + path);
      }
      handle.path = strip(path);
      return null;
    }
    if (function.equals("setHidden")) {
      boolean hide = in.readBoolean();
      File file = file(handle);
      if (hide) {
        hidden.add(file);
      } else {
        hidden.remove(file);
      }
      return null;
    }
    if (function.equals("setWritable")) {
      boolean writable = in.readBoolean();
      file(handle).setWritable(writable);
      return null;
    }

    // the remaining calls take the handle alone
    File file = file(handle);
    if (function.equals("exists")) {
      return Boolean.valueOf(file.exists());
    }
    if (function.equals("isDirectory")) {
      return Boolean.valueOf(file.isDirectory());
    }
    if (function.equals("canRead")) {
      return Boolean.valueOf(file.canRead());
    }
    if (function.equals("canWrite")) {
      // A file still to be made is writable when its folder is.
      File target = file.exists() ? file : file.getParentFile();
      return Boolean.valueOf(handle.write && target.exists()
          && Files.getPosixFilePermissions(target.toPath()).contains(PosixFilePermission.OWNER_WRITE));
    }
    if (function.equals("isHidden")) {
      return Boolean.valueOf(file.getName().startsWith(".") || hidden.contains(file));
    }
    if (function.equals("fileSize")) {
      return Long.valueOf(file.length());
    }
    if (function.equals("lastModified")) {
      return Long.valueOf(file.lastModified());
    }
    if (function.equals("create")) {
      if (!file.createNewFile()) {
        throw new IOException("File already exists.");
      }
      return Boolean.TRUE;
    }
    if (function.equals("mkdir")) {
      if (!file.mkdir()) {
        throw new IOException("Directory can not be made.");
      }
      return Boolean.TRUE;
    }
    if (function.equals("delete")) {
      Files.delete(file.toPath());
      hidden.remove(file);
      return Boolean.TRUE;
    }
    if (function.equals("list")) {
      return list(file, "*", false);
    }
    if (function.equals("getFileName")) {
      String name = handle.path.substring(handle.path.lastIndexOf('/') + 1);
      return name.length() > 0 && file.isDirectory() ? name + "/" : name;
    }
    if (function.equals("getFilePath")) {
      return parentPath(handle);
    }
    if (function.equals("close")) {
      handles.remove(number);
      return null;
    }
    if (function.equals("flush")) {
      return null;
    }
    throw new IOException("Unknown function " + function);
  }

  /** The root's folder; IOException for an unknown root. */
  private File root(String id) throws IOException {
    File root = new File(folder, strip(id).toLowerCase());
    if (id.length() == 0 || !root.isDirectory()) {
      throw new IOException("Unknown root " + id);
    }
    return root;
  }

  private static Handle handle(Handle handle) throws IOException {
    if (handle == null) {
      throw new IOException("Unknown handle.");
    }
    return handle;
  }

  private static File file(Handle handle) throws IOException {
    return handle(handle).file();
  }

  private static String strip(String path) {
    return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
  }

  /** The path of the handle's parent folder, ending in "/"; "" at the top of the root. */
  private static String parentPath(Handle handle) {
    return handle.path.substring(0, handle.path.lastIndexOf('/') + 1);
  }

  /** Where setFileConnection(name) leads from the handle's folder. */
  private static String newPath(Handle handle, String name) {
    if (name.equals("..")) {
      return parentPath(handle);
    }
    return (handle.path.length() == 0 ? "" : handle.path + "/") + strip(name) + "/";
  }

  /** The sizes of the folder's files, and of its subfolders' when asked. */
  private static long size(File folder, boolean withSubDirs) {
    long size = 0;
    File[] files = folder.listFiles();
    for (int i = 0; files != null && i < files.length; i++) {
      if (files[i].isFile()) {
        size += files[i].length();
      } else if (withSubDirs) {
        size += size(files[i], true);
      }
    }
    return size;
  }

  /** Entry names matching the filter, where "*" stands for any run of characters; folders end in "/". */
  private String[] list(File folder, String filter, boolean includeHidden) throws IOException {
    String[] names = folder.list();
    if (names == null) {
      throw new IOException("Not a directory.");
    }
    Arrays.sort(names);
    Pattern pattern = Pattern.compile(Pattern.quote(filter.toLowerCase()).replace("*", "\\E.*\\Q"));
    List<String> result = new ArrayList<String>();
    for (int i = 0; i < names.length; i++) {
      File entry = new File(folder, names[i]);
      boolean isHidden = names[i].startsWith(".") || hidden.contains(entry);
      if ((includeHidden || !isHidden) && pattern.matcher(names[i]).matches()) {
        result.add(entry.isDirectory() ? names[i] + "/" : names[i]);
      }
    }
    return result.toArray(new String[0]);
  }
}
