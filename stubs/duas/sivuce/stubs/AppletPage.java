/*
 * Stand-in for the web page that embeds AppletTica and for the browser's Java Plug-in that hosts it, which no
 * browser runs any more. It creates the applet, calls init() and start(), then runUpload and runDownload as the
 * page's script does; when a line is entered or standard input ends, stop() and destroy(), as leaving the page does.
 * Arguments: uploadDir identity downloadDir user.
 */
package duas.sivuce.stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import duas.sivuce.applet.AppletTica;

public class AppletPage {

	public static void main(String[] args) throws Exception {
		AppletTica applet = new AppletTica();
		applet.init();
		applet.start();
		AppletTica.runUpload(args[0], args[1]);
		AppletTica.runDownload(args[2], args[3]);
		new BufferedReader(new InputStreamReader(System.in)).readLine();
		applet.stop();
		applet.destroy();
		System.exit(0);
	}
}
