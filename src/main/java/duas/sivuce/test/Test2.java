/*
 * Runs one download by hand: fetches a single entry, cuts its name at "¬¬", maps the ".POL"
 * extension to the TD folder, and writes the content there if any came back.
 */
package duas.sivuce.test;

import duas.sivuce.applet.AppletTica;

public class Test2 {

	public static void main(String[] args) {

		String filename = "0050-e25e0d2c-bac3-402e-9bad-c45836f57ea20140314_00000000.POL¬¬164";
		String dir = "";

		String destinationDir = "C:\\SIVUCE\\FICHEROSTEMPORALES";

		byte[] contentFile = null;

		contentFile = AppletTica.getFile(filename);

		String filenameToWrite = filename.substring(0, filename.indexOf("¬¬"));
		// A name without a dot makes lastIndexOf return -1, and substring throws.
		String extensionString = filenameToWrite.substring(filenameToWrite.lastIndexOf("."), filenameToWrite.length());

		// SET DESTINATION FILE
		dir = AppletTica.calculatePath(extensionString, destinationDir, filenameToWrite);

		// WRITE FILE
		if (contentFile != null) {
			AppletTica.putFile(contentFile, dir);
		}

	}

}
