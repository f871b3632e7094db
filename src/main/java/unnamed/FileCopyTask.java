package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class FileCopyTask extends Task {

	Vector sources;
	Vector names;
	String targetDir;

	protected FileCopyTask(TaskRunner scheduler, byte mode) {
		super(scheduler, mode);
	}

	/**
	 * Copies the sources in order and stops at the first failure with 5317. Otherwise it sends
	 * 5316, including when there is nothing to copy or the task was finished early. Always returns
	 * 0.
	 */
	public byte execute() {
		if (sources != null && sources.size() > 0) {
			String filePath;
			Object obj;
			for (int i = 0; i < sources.size() && !isFinished(); ++i) {
				filePath = (String) sources.elementAt(i);
				// Paths ending in '/' are treated as directories and skipped.
				if (filePath.endsWith("/")) {
					continue;
				}

				String filename = null;
				obj = null;
				if (names != null) {
					// names is read in parallel with sources, by the same index.
					filename = (String) names.elementAt(i);
				} else {
					int pos = filePath.lastIndexOf('/');
					// Skipped when there is no '/' after the first character.
					if (pos > 0) {
						filename = filePath.substring(pos + 1);
					} else {
						continue;
					}
				}

				try {
					obj = null;
					int code = copyFile(filePath, targetDir, filename);
					if (-1 == code) {
						notifyObject(5317, obj);
						return 0;
					}
				} catch (Exception ioe) {
					notifyObject(5317, obj);
					return 0;
				}
			}
			obj = null;
		}
		notifyObject(5316, null);
		return 0;
	}

	/**
	 * do the copy work. copy file to targetDir with targetName.
	 * 
	 * @param sourcePath
	 *            source full path of the file.
	 * @param targetDir
	 *            target directory.
	 * @param targetName
	 *            target file name.
	 * @return 0 if the file was copied, -1 on failure
	 * @throws IOException
	 */
	private int copyFile(String sourcePath, String targetDir, String targetName) throws IOException {
		if (sourcePath == null || targetDir == null || targetName == null || 0 == sourcePath.length()
				|| 0 == targetDir.length() || 0 == targetName.length()) {
			return -1;
		}

		FileHandle fileDest = null;
		FileHandle fileSource = FileHandle.openFile(sourcePath, true);
		if (fileSource != null && fileSource.exists()) {
			// The target name is made unique, so an existing file is never overwritten.
			fileDest = createUniqueFile(targetDir, targetName);
			if (fileDest == null) {
				fileSource.close();
				fileSource = null;
				return -1;
			} else {
				int code = copyStream(fileSource, fileDest);
				fileSource.close();
				fileSource = null;
				fileDest.close();
				fileDest = null;
				return code;
			}
		} else {
			return -1;
		}

	}

	/**
	 * create unique file in file system. If a file with the same name is
	 * already exist, create a new name for the file, like filename(1).ext.
	 * 
	 * @param targetDir
	 *            target directory.
	 * @param targetName
	 *            target file name.
	 * @return created FileHandle else null.
	 */
	private FileHandle createUniqueFile(String targetDir, String targetName) throws IOException {
		StringBuffer sb = new StringBuffer();
		sb.append(targetDir);
		if (!targetDir.endsWith("/")) {
			sb.append("/");
		}

		FileHandle fileTest = FileHandle.openFile(sb.toString(), false);
		if (fileTest != null) {
			if (!fileTest.exists()) {
				// directory does not exist, create it.
				fileTest.createParentDirs();
			}
			fileTest.close();
			fileTest = null;

			int suffixIndex = targetName.lastIndexOf('.');
			String fileName = "";
			String extendName = null;
			// The dot must be neither first nor last. ".profile" or "a." keep the whole name and
			// get no extension.
			if (suffixIndex > 0 && suffixIndex < targetName.length() - 1) {
				fileName = targetName.substring(0, suffixIndex);
				extendName = targetName.substring(suffixIndex + 1);
			} else {
				fileName = targetName;
			}

			String prefix = sb.toString();
			int index = 0;
			// Tries the name, then name(1).ext, name(2).ext and so on until one does not exist.
			// For example, "photo.jpg" becomes "photo(1).jpg". Returns null if openFile gives
			// null.
			while (true) {
				sb.setLength(0);
				sb.append(prefix);

				if (index == 0) {
					sb.append(targetName);
				} else {
					sb.append(fileName);
					sb.append("(");
					sb.append(index);
					sb.append(")");
					if (extendName != null) {
						sb.append(".");
						sb.append(extendName);
					}
				}

				FileHandle file = FileHandle.openFile(sb.toString(), false);
				if (file == null) {
					break;
				} else if (file.exists()) {
					file.close();
					file = null;
					++index;
				} else {
					file.create();
					return file;
				}
			}
		}

		return null;
	}

	/**
	 * copy stream from sourcePath to targetPath
	 * 
	 * @return 0 after copying, -1 if either handle is null
	 * @throws IOException
	 */
	private int copyStream(FileHandle sourcePath, FileHandle targetPath) throws IOException {
		if (sourcePath == null || targetPath == null) {
			return -1;
		}

		InputStream is = sourcePath.openInputStream();
		OutputStream os = targetPath.openOutputStream();

		// Copies in 10 KB chunks, flushing each one and pausing 10 ms between chunks.
		byte[] buf = new byte[10240];
		int count = -1;
		while ((count = is.read(buf)) != -1) {
			os.write(buf, 0, count);
			os.flush();
			try {
				Thread.sleep(10);
			} catch (Exception e) {
			}
		}

		os.close();
		os = null;
		is.close();
		is = null;
		return 0;
	}

	public void handleEvent(int eventId, Object obj) {
	}

	public byte handleStringEvent(int eventType, String message) {
		return 0;
	}

	public byte handleObjectEvent(int eventType, Object object) {
		return 0;
	}

}
