/*
 * Stand-in for the phone's memory card (JSR-75 file system): MicroEmulator's own extension
 * org.microemu.cldc.file.FileSystem, rooted in the folder named by the system property
 * "fsroot" (the project ships stubs/fsroot; each sub-folder of it is one root, e.g. c/).
 * MicroEmulator reads that root only from ~/.microemulator/config2.xml; this passes it on the
 * command line instead: --impl standin.FileSystemRoot -Dfsroot=stubs/fsroot
 * Host-side only: packed in the "camera" jar, not in the MIDlet JAR.
 */
package standin;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.microemu.cldc.file.FileSystem;

public class FileSystemRoot extends FileSystem
{
	public void registerImplementation(Map parameters)
	{
		Map withRoot = new HashMap();
		if (parameters != null) {
			withRoot.putAll(parameters);
		}
		String root = System.getProperty("fsroot");
		if (root != null) {
			withRoot.put(FileSystem.fsRootConfigProperty, new File(root).getAbsolutePath());
		}
		super.registerImplementation(withRoot);
	}
}
