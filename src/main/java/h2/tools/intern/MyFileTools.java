package h2.tools.intern;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class MyFileTools {

	/**
	 * Reads the whole file; gives null when the file does not exist.
	 */
	public static byte[] getBytesFromFile(File file) throws IOException {
		// A missing file gives null rather than an exception, so callers must check.
		if (!file.exists())
			return null;
		return FileUtils.readFileToByteArray(file);
	}
}
