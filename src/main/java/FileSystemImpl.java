import com.siemens.mp.io.File;

import java.io.IOException;
import java.util.Vector;

/**
 * File system access through the Siemens file API.
 */
public class FileSystemImpl implements FileSystem {
	private File file;

	private int handle; // file handle.

	private int position; // where the next read starts

	public FileSystemImpl() {

	}

	/**
	 * adds separator to given path name if necessary
	 */
	public String addSeparator(String pathName) {
		// Fails on an empty path, since charAt(-1) throws.
		if (pathName.charAt(pathName.length() - 1) != '\\') {
			return (pathName + '\\');
		} else {
			return pathName;
		}
	}

	/**
	 * closes file and connection to filesystem
	 */
	public void close() {
		try {
			if (file != null) {
				// Errors on close are swallowed so close can be called even if open failed.
				file.close(handle);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * copies file from source to destination
	 * 
	 * @param from
	 * @param to
	 * @throws IOException
	 */
	public boolean copyFile(String from, String to) throws IOException {

		if (File.copy(from, to) >= 0) {
			return true;
		} else
			return false;

	}

	/**
	 * deletes a file
	 * 
	 * @param fileName
	 * @param deleteRecursively
	 *            not used by this implementation
	 * @throws IOException
	 */
	public boolean deleteFile(String fileName, boolean deleteRecursively)
			throws IOException {
		// Only a return value of exactly 1 counts as deleted, unlike the other calls, which accept
		// any non-negative result.
		if (File.delete(fileName) == 1) {
			return true;
		} else {
			return false;
		}
	}

	public boolean exists(String fileName) throws IOException {
		if (File.exists(fileName) >= 0) {
			return true;
		} else {
			return false;
		}
	}

	public Vector listFiles(String rootDir) throws IOException {
		FileEntry entry = null;
		Vector files = null;

		rootDir = addSeparator(rootDir);

		files = new Vector();
		String[] sFiles = File.list(rootDir);

		if (null != sFiles) {
			for (int i = 0; i < sFiles.length; i++) {
				entry = new FileEntry();
				entry.extra = "";
				entry.sizeText = "";
				entry.selected = false;
				entry.name = sFiles[i];
				if (File.isDirectory(rootDir + entry.name) == true) {
					entry.directory = true;
				} else {
					entry.directory = false;
					// Each file is opened once to measure it, so listing cost grows with the
					// number of files.
					entry.sizeText = Utils.formatSize(getFileSize(rootDir
							+ entry.name));
				}
				files.addElement(entry);
			}
			return files;

		}
		// An unreadable directory yields an empty Vector, never null.
		return files;

	}

	public String getStorageInfo() throws IOException {
		// Free space is shown in whole kilobytes, so 1500 bytes appears as 1 Kb.
		return "+ a: " + main.getInstance().labels.get(main.keyFree) + " "
				+ File.spaceAvailable() / 1024 + " Kb\t\n";
	}

	public int getFileSize(String fileName) throws IOException {
		int result = -1;
		int handle = -1;
		File fileInfo = null;
		fileInfo = new File();

		handle = fileInfo.open(fileName);
		if (handle >= 0) {
			result = fileInfo.length(handle);
		}

		try {
			if (fileInfo != null) {
				// Close runs even when the handle is negative, and any resulting error is ignored.
				fileInfo.close(handle);
			}

		} catch (Exception e) {

		}

		return result;
	}

	public boolean touchDirectory(String dirName) throws IOException {
		int handle = -1;
		File fileInfo = null;
		fileInfo = new File();

		// The result of the open is ignored; this method always returns true.
		handle = fileInfo.open(dirName + "\\");
		try {
			if (fileInfo != null) {
				fileInfo.close(handle);
			}

		} catch (Exception e) {

		}
		return true;
	}

	public boolean open(String fileName, boolean create, int mode)
			throws IOException {
		boolean opened = false;

		// The previous handle is dropped without being closed before the new file is opened.
		this.handle = -1;
		this.file = null;

		file = new File();
		handle = file.open(fileName);
		position = 0;
		if (handle >= 0) {
			opened = true;
		}

		return opened;
	}

	public byte[] read(int maxSize, int whatOffset) throws IOException {
		if (whatOffset >= 0) {
			// A negative offset keeps the current position.
			file.seek(handle, whatOffset);
			position = whatOffset;
		}

		// a negative size means: read up to that many bytes, limited by the file end
		if (maxSize < 0) {
			maxSize = maxSize * (-1);
			if (maxSize > file.length(handle) - position) {
				// For example, with -100 at offset 950 in a 1000-byte file, only 50 bytes are
				// read; from past the end, none.
				maxSize = Math.max(0, file.length(handle) - position);
			}
		}

		byte[] toRead = new byte[maxSize];

		// A short read returns null, never a partial buffer.
		if (maxSize != file.read(handle, toRead, 0, maxSize)) {
			toRead = null;
		} else {
			position += maxSize;
		}

		return toRead;
	}

	public boolean renameFile(String fileName, String newName)
			throws IOException {
		String folder = "";

		// A bare new name is placed in the source file's directory.
		if (fileName.lastIndexOf('\\') != -1 && newName.indexOf('\\') == -1) {
			folder = fileName.substring(0, fileName.lastIndexOf('\\') + 1);
		}

		if (File.rename(fileName, folder + newName) >= 0) {
			return true;
		} else {
			return false;
		}
	}

	public boolean write(byte[] fileBlock, int offset, int byteLength)
			throws IOException {

		boolean written = false;

		if (file.write(handle, fileBlock, offset, byteLength) >= 0) {
			written = true;
		}

		return written;
	}
}
