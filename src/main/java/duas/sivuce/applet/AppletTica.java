/*
 * Moves files both ways between local folders and a SOAP web service. runUpload and runDownload
 * each start a background thread that wakes every five seconds. The upload loop scans folders
 * built from two ConstantApplet enums, uploads each file it can rename, and deletes it once the
 * server accepts it. The download loop fetches a user's file list, writes each file under a folder
 * chosen by its extension, and reports it back. Both loops install a Policy granting this class's
 * code source AllPermission, and the thread fields are shared with stop and destroy, which halt
 * them.
 */
package duas.sivuce.applet;

import duas.sivuce.utils.ConstantApplet;
import duas.sivuce.ws.SivuceDuasWSSoapProxy;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.RemoteException;
import java.security.AccessController;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Policy;
import java.security.PrivilegedAction;

import javax.swing.JApplet;

public class AppletTica extends JApplet {

	private static final long serialVersionUID = 8968214020108023399L;

	/**
	 * Holds the latest upload loop started by runUpload so stop and destroy can halt it; null
	 * until then.
	 */
	public static Thread uploadThread = null;

	public static Thread downloadThread = null;

	/**
	 * Captured once at class load, before either loop replaces the policy, so the replacement
	 * policies can hand every other code source back to it.
	 */
	private static final Policy systemPolicy = Policy.getPolicy();

	/**
	 * Code source the replacement policies compare against to decide which code gets
	 * AllPermission.
	 */
	private static final CodeSource appletCode = AppletTica.class.getProtectionDomain().getCodeSource();

	/**
	 * Returns true as soon as the thread is started; an interrupt during the sleep is swallowed,
	 * so the loop keeps going.
	 */
	public static boolean runUpload(final String path, final String identity) {
		AccessController.doPrivileged(new PrivilegedAction<String>() {

			@Override
			public String run() {
				uploadThread = new Thread(new Runnable() {

					@Override
					public void run() {
						// The sleep comes first, so the first scan runs five seconds after start.
						while (true) {
							try {
								Thread.sleep(5000);
								scanAndUploadFile(path, identity);
							} catch (InterruptedException ignored) {
							}
						}
					}
				});

				System.out.print("Start runApplet");
				uploadThread.start();
				return null;
			}
		});

		return true;
	}

	@Override
	public void destroy() {

		System.out.print("Stop Applet");
		if (uploadThread != null) {
			// The loop has no exit condition and swallows interrupts, so Thread.stop is what ends
			// it.
			uploadThread.stop();
		}
		if (downloadThread != null) {
			downloadThread.stop();
		}
	}

	@Override
	public void stop() {
		System.out.print("Stop Applet");
		if (uploadThread != null) {
			uploadThread.stop();
		}
		if (downloadThread != null) {
			downloadThread.stop();
		}
	}

	public static boolean runDownload(final String path, final String user) {

		AccessController.doPrivileged(new PrivilegedAction<String>() {

			@Override
			public String run() {
				downloadThread = new Thread(new Runnable() {

					@Override
					public void run() {

						while (true) {
							try {
								Thread.sleep(5000);
								downloadFiles(path, user);
							} catch (InterruptedException ignored) {
							}
						}
					}
				});

				System.out.print("Start runApplet");
				downloadThread.start();
				return null;
			}
		});

		return true;
	}

	/**
	 * Each service entry is a file name, then "¬¬", then a suffix. The part before the marker
	 * becomes the local name, while getFile and checkFileOk get the full entry. An entry without
	 * the marker makes substring throw. Returns true in every other case.
	 */
	public static boolean downloadFiles(String destinationDir, String user) {

		System.out.print("* Start Download file * \n");

		// Installed again on every pass; requests from other code sources fall through to
		// systemPolicy.
		Policy.setPolicy(new Policy() {

			@Override
			public void refresh() {
			}

			@Override
			public PermissionCollection getPermissions(CodeSource cs) {
				if (cs == null || !cs.equals(appletCode)) {
					return systemPolicy.getPermissions(cs);
				}
				Permissions perms = new Permissions();
				perms.add(new AllPermission());

				return (perms);
			}
		});

		// GET FILES TO DOWNLOAD
		String[] listFiles = getListFiles(user);

		String dir = "";

		byte[] contentFile = null;

		String filenameToWrite = "";
		String filename = "";
		String extensionString = "";

		// A null list, as after a RemoteException in getListFiles, makes the loop run zero times.
		for (int x = 0; listFiles != null && x < listFiles.length; x++) {

			filename = listFiles[x];
			contentFile = getFile(filename);
			filenameToWrite = filename.substring(0, filename.indexOf("¬¬"));
			// Rejects names with a directory part, so entries like "../x" or "a/b.POL" cannot be
			// written outside the OUT folder.
			if (!isPlainFileName(filenameToWrite)) {
				System.out.print("* Skipping file with invalid name: " + filenameToWrite + " * \n");
				continue;
			}
			// For "a.tar.POL" the extension is ".POL"; a name without a dot gives "", which
			// calculatePath maps to an empty type.
			extensionString = filenameToWrite.lastIndexOf(".") < 0 ? ""
					: filenameToWrite.substring(filenameToWrite.lastIndexOf("."), filenameToWrite.length());

			// Folders are created here even when contentFile is null and nothing gets written.
			dir = calculatePath(extensionString, destinationDir, filenameToWrite);

			// WRITE FILE
			if (contentFile == null) {
				continue;
			} else {

				// Only a successful write is reported through checkFileOk, and its answer is
				// ignored.
				boolean fileOk = putFile(contentFile, dir);

				if (fileOk) {
					checkFileOk(filename);
				}
			}
		}

		return true;
	}

	/**
	 * A plain name is returned unchanged by File.getName, so any separator fails the test. Null,
	 * empty, "." and ".." are rejected first because getName would return them as they are.
	 */
	private static boolean isPlainFileName(String name) {
		if (name == null || name.isEmpty() || ".".equals(name) || "..".equals(name)) {
			return false;
		}
		return new File(name).getName().equals(name);
	}

	/**
	 * Returns null when the remote call fails, which downloadFiles treats as nothing to write.
	 */
	public static byte[] getFile(String nameFile) {

		SivuceDuasWSSoapProxy ws = new SivuceDuasWSSoapProxy();
		byte[] file_content = null;
		try {
			file_content = ws.getFile(nameFile);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return file_content;
	}

	/**
	 * Returns null on RemoteException.
	 */
	public static String[] getListFiles(String user) {

		System.out.print("* Get files to Download * \n");

		SivuceDuasWSSoapProxy ws = new SivuceDuasWSSoapProxy();

		String[] list_files = null;
		try {
			list_files = ws.getListFileforUser(user);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return list_files;
	}

	public static boolean checkFileOk(String filename) {

		SivuceDuasWSSoapProxy ws = new SivuceDuasWSSoapProxy();

		boolean ok = false;

		try {
			ok = ws.checkFileDownload(filename);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return ok;
	}

	/**
	 * The answer decides whether scanAndUploadFile deletes the local file; a RemoteException
	 * yields false, so the file stays for the next scan.
	 */
	public static boolean saveFileInServer(String filename, byte[] contentFile, String identity) {

		boolean saveOK = false;
		try {

			SivuceDuasWSSoapProxy ws = new SivuceDuasWSSoapProxy();

			System.err.println("About to upload...");
			System.err.println("filename:" + filename);
			System.err.println("Identity:" + identity);
			System.err.println("contentFile:" + contentFile);

			saveOK = ws.saveFile(filename, contentFile, identity);

			return saveOK;
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return saveOK;
	}

	/**
	 * Visits every DIR_GENERAL and SUB_DIR pair under path, so with separator "/", path "X",
	 * general value A and sub value B, it reads "X/A/B/".
	 */
	public static void scanAndUploadFile(String path, String identity) {
		File[] filesInDir = null;

		System.out.println("* Start Scan file * \n");

		Policy.setPolicy(new Policy() {

			@Override
			public void refresh() {
			}

			@Override
			public PermissionCollection getPermissions(CodeSource cs) {
				if (cs == null || !cs.equals(appletCode)) {
					return systemPolicy.getPermissions(cs);
				}
				Permissions perms = new Permissions();
				perms.add(new AllPermission());

				return (perms);
			}
		});

		String dir = null;
		String uploadFile_ok;

		for (ConstantApplet.DIR_GENERAL dir_general : ConstantApplet.DIR_GENERAL.values()) {

			for (ConstantApplet.SUB_DIR sub_dir : ConstantApplet.SUB_DIR.values()) {

				dir = path + ConstantApplet.separador + dir_general + ConstantApplet.separador + sub_dir
						+ ConstantApplet.separador;

				// READ FILE
				filesInDir = getListFilesInDir(dir);

				// A missing folder gives null and is skipped.
				if (filesInDir == null) {
					continue;
				}

				int x = 0;

				for (; x < filesInDir.length; x++) {

					uploadFile_ok = "_SIVUCE_UPLOAD_OK";

					// A file is skipped if the marker appears anywhere in its name.
					if (filesInDir[x].getName().indexOf(uploadFile_ok) > -1) {
						continue;
					}

					// READ FLAG TO CHECK IF FILE IS FINISH UPLOADING
					if (checkFileFinish(filesInDir[x])) {

						// Returns null if reading fails, and that null is what gets passed to the
						// server.
						byte[] contentXMLCiphered = readFile(filesInDir[x].toPath());
						boolean saveOK = saveFileInServer(filesInDir[x].getName(), contentXMLCiphered, identity);
						if (saveOK) {
							// The delete happens only after the server confirms, and its result is
							// not checked.
							filesInDir[x].delete();
						}

						System.out.println("\n * " + filesInDir[x].getName() + " *");
					}
				}
			}
		}
	}

	/**
	 * Returns null both when the folder is missing and when listFiles fails, for example when path
	 * names a regular file.
	 */
	public static File[] getListFilesInDir(String path) {
		System.out.print("* Searching file in --> " + path + " * \n");

		return AccessController.doPrivileged(new PrivilegedAction<File[]>() {
			@Override
			public File[] run() {
				File[] ficheros = null;

				try {
					File dir = new File(path);

					if (!dir.exists()) {
						return null;
					}

					ficheros = dir.listFiles();
				} catch (Exception e) {
					e.printStackTrace();
				}

				return ficheros;
			}

		});
	}

	/**
	 * Returns null on IOException.
	 */
	public static byte[] readFile(Path fileName) {
		System.out.print("* Read file: " + fileName + "* \n");

		return AccessController.doPrivileged(new PrivilegedAction<byte[]>() {
			@Override
			public byte[] run() {
				byte[] buffer = null;

				try {
					buffer = Files.readAllBytes(fileName);
				} catch (IOException e) {
					e.printStackTrace();
				}

				return buffer;
			}

		});
	}

	/**
	 * Decodes the bytes as ISO-8859-1, removes NUL characters, and rewrites a bare XML declaration
	 * so it names that encoding. It writes the text back in the same encoding, so every other byte
	 * round-trips unchanged.
	 */
	public static boolean putFile(final byte[] content, final String filename) {
		System.out.print("* Download file in : " + filename + "* \n");

		String written = AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {

				Closeable fop = null;

				String encoding = "ISO-8859-1";

				String text = null;

				try {

					// fop first holds the raw stream so finally can close it even if wrapping
					// fails; once it is reassigned, closing the writer also closes the stream.
					fop = new FileOutputStream(filename);

					text = convertByte(content, encoding);

					text = text.replace("<?xml version=\"1.0\"?>",
							"<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>");

					fop = new OutputStreamWriter((FileOutputStream) fop, encoding);
					((OutputStreamWriter) fop).write(text);
					((OutputStreamWriter) fop).flush();
					// finally runs before this returns, and a close failure is only printed, so
					// "OK" can still be returned.
					return "OK";

				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						if (fop != null) {
							fop.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				return null;
			}

		});

		return "OK".equals(written);
	}

	/**
	 * Treats a successful rename as a sign that the file is ready to upload. For example, "a.xml"
	 * becomes "a.xml_SIVUCE_CHECK" and is then renamed back.
	 */
	public static boolean checkFileFinish(final File fileName) {
		System.out.print("* Update Status: " + fileName + " * \n");

		String fileCheckFinish = "_SIVUCE_CHECK";

		String move = AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {
				boolean moved = false;
				File file_new = null;
				String move = "";

				try {
					moved = fileName.renameTo(new File(fileName.getPath() + fileCheckFinish));
					file_new = new File(fileName.getPath() + fileCheckFinish);
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (!moved) {
					move = "KO";
				} else {
					file_new.renameTo(new File(
							file_new.getPath().substring(0, file_new.getPath().length() - fileCheckFinish.length())));
					move = "OK";
				}
				return move;
			}

		});

		if (move.equals("OK")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Bytes 41 00 42 become "AB". Returns null if the charset name is unsupported.
	 */
	public static String convertByte(byte[] paramArray, String codigoCharSet) {
		String cadena = null;

		try {

			cadena = new String(paramArray, 0, paramArray.length, codigoCharSet);
			cadena = cadena.replaceAll("\0", "");

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return cadena;
	}

	/**
	 * Builds destinationDir/type/OUT/filename and creates each level with mkdir, parent first,
	 * because mkdir makes a single level. With separator "\", ".POL" and "C:\D", the result is
	 * C:\D\TD\OUT\name.POL.
	 */
	public static String calculatePath(String extension, String destinationDir, String filename) {


    	File mainPath = new File(destinationDir);
    	
    	if (!mainPath.exists()){
    		mainPath.mkdir();
    	}
    	
    	
    	// An empty or unlisted extension leaves type empty, so the file goes under an OUT folder
    	// directly beneath destinationDir.
    	String type=""; 
    	
 		if(extension==null || extension.isEmpty()){
			; 
		}else if(extension.equalsIgnoreCase(".IDA")){
			type="ID";
			
		}else if(extension.equalsIgnoreCase(".MES")){
			type="MEASO";
			
		}else if(extension.equalsIgnoreCase(".TRM") ){
			type="TR";
			
		}else if(extension.equalsIgnoreCase(".SKM")){
			type="SK";
		
		}else if(extension.equalsIgnoreCase(".POL")){
			type="TD";
				
		}else if(extension.equalsIgnoreCase(".TIF")){
			type="ID";
		
		}else if(extension.equalsIgnoreCase(".CG")){
			type="CG";
			
		}else if(extension.equalsIgnoreCase(".MDM")){
			type="MDMIC";
			
		}else if(extension.equalsIgnoreCase(".NOR") || extension.equalsIgnoreCase(".NAR")){
			type="VGNOR";
			
		}else if(extension.equalsIgnoreCase(".OBR")){
			type="VGOBS";
			
		}else if(extension.equalsIgnoreCase(".SKS")){
			type="SKAUT";
			
		}else if(extension.equalsIgnoreCase(".MEC")){
			type="MECOR";
			
		}else if(extension.equalsIgnoreCase(".MEA")){
			type="MEAFO";
			
		}
    	
    	String path="";
    	
    	if(!type.endsWith(ConstantApplet.separador)){
    		path= destinationDir + ConstantApplet.separador+type; 
    	}else {
    		path= destinationDir+type; 
    	}
    	mainPath = new File(path);
    	
    	if (!mainPath.exists()){
    		mainPath.mkdir();
    	}
    	
    	
    	// Always adds the separator and type, whichever branch built path above.
    	StringBuffer pathOUT= new StringBuffer();
    	pathOUT.append(destinationDir);
    	pathOUT.append(ConstantApplet.separador);
    	pathOUT.append(type);
    	pathOUT.append(ConstantApplet.separador);
    	pathOUT.append("OUT");    	
    	
    	
    	mainPath = new File(pathOUT.toString());
    	
    	if (!mainPath.exists()){
    		mainPath.mkdir();
    	}
    	
    	
    	StringBuffer destinationFile= new StringBuffer();
    	destinationFile.append(pathOUT);
    	destinationFile.append(ConstantApplet.separador);
    	destinationFile.append(filename);

    	
    	
    	return destinationFile.toString();
    
	}
}
