package com.siemens.mp.io;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Hashtable;

/**
 * Stand-in for the Siemens device file API (com.siemens.mp.io.File), NOT the device's own
 * class: it keeps only the members that FileSystemImpl calls, on java.io.File. Paths look like
 * a:\dir\file; drive a: is the folder named by the system property siemens.root (default
 * ${user.home}/siemens-a, made when missing). Results: >= 0 is success, -1 failure; delete
 * gives 1 when it deleted; open makes a missing file, or the folder when the path ends in \.
 */
public class File {
    private static Hashtable<Integer, RandomAccessFile> files =
        new Hashtable<Integer, RandomAccessFile>();
    private static int nextHandle = 1;

    private static java.io.File map(String path) throws IOException {
        if (path == null || path.length() < 2 || path.charAt(1) != ':'
                || Character.toLowerCase(path.charAt(0)) != 'a') {
            throw new IOException("no such drive: " + path);
        }
        // One-argument getProperty only: MicroEmulator's MIDlet class loader, which loads this
        // class too, maps it to Injected.getProperty(String) and has no two-argument one.
        String dir = System.getProperty("siemens.root");
        java.io.File root = new java.io.File(dir != null ? dir
            : System.getProperty("user.home") + java.io.File.separator + "siemens-a");
        root.mkdirs();
        String rest = path.substring(2).replace('\\', '/');
        while (rest.startsWith("/")) {
            rest = rest.substring(1);
        }
        return rest.length() == 0 ? root : new java.io.File(root, rest);
    }

    public static int copy(String from, String to) throws IOException {
        java.io.File src = map(from);
        if (!src.isFile()) {
            return -1;
        }
        byte[] data = new byte[(int) src.length()];
        RandomAccessFile in = new RandomAccessFile(src, "r");
        try {
            in.readFully(data);
        } finally {
            in.close();
        }
        RandomAccessFile out = new RandomAccessFile(map(to), "rw");
        try {
            out.setLength(0);
            out.write(data);
        } finally {
            out.close();
        }
        return 0;
    }

    public static int delete(String name) throws IOException {
        return map(name).delete() ? 1 : -1;
    }

    public static int exists(String name) throws IOException {
        return map(name).exists() ? 0 : -1;
    }

    public static boolean isDirectory(String name) throws IOException {
        return map(name).isDirectory();
    }

    /** Names in the folder, folders without a trailing separator; null when it is no folder. */
    public static String[] list(String dir) throws IOException {
        String[] names = map(dir).list();
        if (names != null) {
            java.util.Arrays.sort(names);
        }
        return names;
    }

    public static long spaceAvailable() throws IOException {
        return map("a:").getUsableSpace();
    }

    public static int rename(String from, String to) throws IOException {
        return map(from).renameTo(map(to)) ? 0 : -1;
    }

    public int open(String name) throws IOException {
        java.io.File f = map(name);
        if (name.endsWith("\\")) {
            return f.isDirectory() || f.mkdirs() ? 0 : -1;
        }
        if (f.isDirectory()) {
            return -1;
        }
        synchronized (files) {
            files.put(Integer.valueOf(nextHandle), new RandomAccessFile(f, "rw"));
            return nextHandle++;
        }
    }

    private static RandomAccessFile get(int handle) throws IOException {
        RandomAccessFile f = files.get(Integer.valueOf(handle));
        if (f == null) {
            throw new IOException("bad handle " + handle);
        }
        return f;
    }

    public int length(int handle) throws IOException {
        return (int) get(handle).length();
    }

    public int close(int handle) throws IOException {
        RandomAccessFile f = files.remove(Integer.valueOf(handle));
        if (f != null) {
            f.close();
        }
        return 0;
    }

    public int seek(int handle, int position) throws IOException {
        get(handle).seek(position);
        return position;
    }

    /** Reads up to len bytes, fewer only at the end of the file; -1 at the end. */
    public int read(int handle, byte[] b, int off, int len) throws IOException {
        RandomAccessFile f = get(handle);
        int done = 0;
        while (done < len) {
            int n = f.read(b, off + done, len - done);
            if (n < 0) {
                return done == 0 && len > 0 ? -1 : done;
            }
            done += n;
        }
        return done;
    }

    public int write(int handle, byte[] b, int off, int len) throws IOException {
        get(handle).write(b, off, len);
        return len;
    }
}
