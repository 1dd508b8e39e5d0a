import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * Holds at most one open file at a time through connection and one stream; open() replaces them
 * and close() releases them. All paths are appended to baseUrl.
 */
public class LocalFileStore implements FileSystem {

	private FileConnection connection;
	private InputStream inputStream;
	private OutputStream outputStream;
	private long position; // how far the input stream has been read or skipped

	public static String baseUrl = "file://localhost/";

	/**
	 * Assumes pathDir is non-empty; an empty string throws on charAt.
	 */
	public String addSeparator(String pathDir) {
		if (pathDir.charAt(pathDir.length() - 1) != '/') {
			StringBuffer stringbuffer = new StringBuffer();
			stringbuffer.append(pathDir);
			stringbuffer.append('/');
			return stringbuffer.toString();
		} else {
			return pathDir;
		}
	}

	/**
	 * Each resource is closed in its own try so a failure on one still lets the others close;
	 * errors are ignored.
	 */
	public void close() {
		try {
			if (inputStream != null) {
				inputStream.close();
			}
		} catch (Exception e) {
		}
		try {
			if (outputStream != null) {
				outputStream.close();
			}
		} catch (Exception e) {
		}
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (Exception e) {
		}
	}

	public boolean copyFile(String src, String dst) throws IOException {

		InputStream in = null;
		OutputStream out = null;
		FileConnection sourceConnection = null;
		FileConnection destinationConnection = null;
		boolean copied = false;
		// The destination is created before the source is opened; create() on an existing file
		// throws, and the exception escapes without closing any connection.
		destinationConnection = (FileConnection) Connector
				.open(baseUrl + dst);
		if (destinationConnection != null) {
			// cria o arquivo
			destinationConnection.create();

			// informa que o arquivo sera alterado
			destinationConnection.setWritable(true);

			// obtem a conexao com o arquivo de origem
			sourceConnection = (FileConnection) Connector.open(baseUrl +
					src);

			// verifica se o arquivo de origem possui permissao
			// de leitura temporaria
			boolean originalPermission = sourceConnection
					.canRead();

			// Read permission is granted only for the copy and restored afterwards, so the source
			// keeps its original readable flag.
			if (!originalPermission) {
				sourceConnection.setReadable(true);
			}

			// verifica o tamanho do arquivo
			long fileSize = sourceConnection.fileSize();

			// An empty source counts as copied without opening any stream; the created destination
			// is left empty.
			if (fileSize == 0) {
				copied = true;
			} else if (sourceConnection.canRead() &&
					destinationConnection.canWrite()) {
				// obtem os streams
				in = sourceConnection.openInputStream();
				out = destinationConnection.openOutputStream();

				int bufferSize = 2048;
				long offset = 0;
				byte[] buff = new byte[bufferSize];
				int len = 0;

				// loop para fazer a copia
				do {
					len = bufferSize;
					if ((fileSize - offset) < bufferSize) {
						// Only reached on the last chunk, when fewer than 2048 bytes remain; e.g.
						// a 5000-byte file copies as 2048, 2048, then 904.
						len = (int) fileSize - (int) offset;
					}
					// A short read copies what it gave and the loop asks for the rest; the end of the
					// stream before fileSize ends the copy by pushing offset past fileSize, so copied
					// stays false and the partial destination file is left in place.
					if ((len = in.read(buff, 0, len)) > 0) {
						offset += len;
						out.write(buff, 0, len);
					} else {
						offset = fileSize + 1; // termina o loop
					}
				} while (offset < fileSize);

				// verifica se o tamanho dos streams eh o mesmo
				if (offset == fileSize) {
					copied = true;
				}
			}

			if (!originalPermission) {
				sourceConnection.setReadable(false);
			}

		}
		// fecha as conexoes
		try {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
			if (sourceConnection != null) {
				sourceConnection.close();
			}
			if (destinationConnection != null) {
				destinationConnection.close();
			}
		} catch (Exception e) {
		}

		return copied;
	}

	public boolean deleteFile(String name, boolean isFolder)
			throws IOException {

		FileConnection connection = null;
		connection = (FileConnection) Connector.open(baseUrl +
				name);
		// The connection is closed below whether the delete returns or throws.
		try {
			if (connection != null) {
				// deleta o arquivo
				connection.delete();
				// verifica se o arquivo foi deletado
				return !connection.exists();
			}
		} finally {
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (Exception e) {
			}
		}

		return false;
	}

	public boolean exists(String filename) throws IOException {
		try {
			FileConnection connection = (FileConnection) Connector
					.open(baseUrl + filename);
			if (connection == null) {
				return false;
			}
			if (!connection.exists()) {
				connection.close();
				return false;
			} else {
				connection.close();
				return true;
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Directories come first in the order listed, then files in list order; a directory name loses
	 * its trailing slash. Returns null only if the connection is null.
	 */
	public Vector listFiles(String path) throws IOException {
		FileConnection connection = null;

		connection = (FileConnection) Connector.open(baseUrl +
				path);
		Vector listEntries = null;
		int entryCount = 0;
		if (connection != null) {
			Enumeration entries = connection.list();
			listEntries = new Vector();
			int insertIndex = 0;
			while (entries.hasMoreElements()) {
				entryCount++;
				FileEntry entry = new FileEntry();
				entry.extra = "";
				entry.sizeText = "";
				entry.selected = false;
				entry.directory = false;
				entry.name = ((String) entries.nextElement());
				int length = entry.name.length();
				if (length > 0 && entry.name.charAt(length - 1) == '/') {
					// directories are kept at the front of the list
					entry.directory = true;
					entry.name = entry.name.substring(0, length - 1);
					listEntries.insertElementAt(entry, insertIndex);
					insertIndex++;
				} else {

					// Opens a second connection per file to get its size, so listing costs one
					// open per file.
					entry.sizeText = Utils.formatSize(getFileSize(path + entry.name));
					listEntries.addElement(entry);
				}

			}
		}
		if (connection != null) {
			connection.close();
		}

		return listEntries;
	}

	public String getStorageInfo() throws IOException {
		Enumeration listStorage = FileSystemRegistry.listRoots();
		String info = "";
		while (listStorage.hasMoreElements()) {
			String rootPath = (String) listStorage.nextElement();
			// trim() returns a new string that is discarded, so rootPath is unchanged here.
			rootPath.trim();

			// Keeps only the text after the last space, newline or tab, so a root name with a
			// label before it reduces to the path part.
			int index = rootPath.lastIndexOf(' ');
			if (index != -1) {
				rootPath = rootPath.substring(index + 1);
			}

			index = rootPath.lastIndexOf('\n');
			if (index != -1) {
				rootPath = rootPath.substring(index + 1);
			}

			index = rootPath.lastIndexOf('\t');
			if (index != -1) {
				rootPath = rootPath.substring(index + 1);
			}

			if ((rootPath.length() > 0) && (rootPath.charAt(rootPath.length() - 1) != '/')) {
				rootPath = rootPath + '/';
			}

			info += "+ " + rootPath + "\t\n";
		}
		// Null rather than an empty string when no roots are listed.
		return (info.length() > 0 ? info : null);
	}

	public int getFileSize(String fileName) throws IOException {
		int retval = -1;
		FileConnection fc = null;
		fc = (FileConnection) Connector.open(baseUrl +
				fileName);
		if (fc != null) {
			try {
				// Sizes above Integer.MAX_VALUE are truncated by the int cast.
				retval = (int) fc.fileSize();
			} finally {
				fc.close();
			}
		}
		return retval;
	}

	public boolean touchDirectory(String path) throws IOException {
		FileConnection connection = null;
		connection = (FileConnection) Connector.open(baseUrl +
				path);
		if (connection != null) {
			if (!connection.exists()) {
				connection.mkdir();

			}

			connection.close();

			return true;
		}
		return false;
	}

	/**
	 * mode 0 opens for writing, mode 1 for reading; any other value opens the connection but
	 * returns false.
	 */
	public boolean open(String path, boolean create, int mode)
			throws IOException {
		connection = null;
		outputStream = null;
		inputStream = null;
		position = 0;
		boolean opened = false;

		connection = (FileConnection) Connector.open(baseUrl +
				path);
		if (connection != null) {
			if (create) {
				connection.create();// create a file that doesn't exist
			}
			if (mode == 0) {
				if (connection.canWrite()) {
					outputStream = connection.openOutputStream(); // open
					// output
					// stream
					if (outputStream != null) {
						opened = true;
					}
				}
			}
			if (mode == 1) {
				if (connection.canRead()) {
					inputStream = connection.openInputStream();// open input
					// stream
					if (inputStream != null) {
						opened = true;
					}
				}
			}

		}
		return opened;
	}

	public byte[] read(int size, int offset) throws IOException {
		byte[] readBuffer = null;

		if (connection != null && inputStream != null) {
			// positioning
			if (offset >= 0) {
				// Skips relative to the current stream position, so offset only matches the file
				// position on the first read after open().
				position += inputStream.skip(offset); // reach offset
			}

			// negative size: read up to -size bytes, clamped to the end of the file
			if (size < 0)
			{
				size = -size;
				if (size > connection.fileSize() - position) {
					size = (int) Math.max(0, connection.fileSize() - position);
				}
			}

			// read file content to readBuffer
			readBuffer = new byte[size];
			// A read may give fewer bytes than asked before the end, so reads go on for the rest.
			int readTotal = 0, got;
			while (readTotal < size && (got = inputStream.read(readBuffer, readTotal, size - readTotal)) > 0) {
				readTotal += got;
			}
			// Ending short yields null instead of a partial buffer.
			if (readTotal != size) {
				readBuffer = null;
			} else {
				position += size;
			}
		}

		return readBuffer;
	}

	public boolean renameFile(String src, String dst) throws IOException {
		FileConnection connection = null;
		// rename() takes only a new name in the same directory, so any leading path in dst is
		// dropped.
		int index = dst.lastIndexOf('/');
		if (index != -1) {
			dst = dst.substring(index + 1, dst.length());
		}
		connection = (FileConnection) Connector.open(baseUrl +
				src);
		if (connection != null) {
			connection.rename(dst);
			if (connection != null) {
				connection.close();
			}

			return true;
		}
		return false;
	}

	public boolean write(byte[] data, int offset, int length) throws IOException {

		boolean write = false;
		if (connection != null && outputStream != null) {
			// content to outputStream
			outputStream.write(data, offset, length);
			write = true;
		}
		return write;
	}

}
