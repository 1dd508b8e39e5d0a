/*
 * Declares the file operations behind storage access; open selects a current file, and read, write
 * and close then act on that handle, so open must come first.
 */
import java.io.IOException;
import java.util.Vector;

/**
 * wrapper interface for file handling implementations
 *
 */
public interface FileSystem {

  public String addSeparator(String path);

  public void close();

  public boolean copyFile(String fileName, String path) throws IOException;

  public boolean deleteFile(String fileName, boolean deleteDownloadedPart)
      throws IOException;

  public boolean exists(String fileName) throws IOException;

  public Vector listFiles(String pathName) throws IOException;

  public String getStorageInfo() throws IOException;

  public int getFileSize(String fileName) throws IOException;

  public boolean touchDirectory(String dirName) throws IOException;

  public boolean open(String fileName, boolean create, int mode)
      throws IOException;

  /**
   * A negative amount reads up to that many bytes, clipped at the file end; a negative offset
   * reads on from the last position; a short read returns null.
   */
  public byte[] read(int amount, int whatOffset) throws IOException;

  public boolean renameFile(String fileName, String newName) throws IOException;

  public boolean write(byte[] toWrite, int offset, int length) throws IOException;

}
