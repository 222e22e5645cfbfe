/*
 * Stand-in for the SIVUCE DUAS web service, which can't be had here. It serves the four operations that the
 * applet calls over SOAP with Axis 1.4's SimpleAxisServer, at http://localhost:<port>/axis/services/SivuceDuasWS,
 * and keeps each user's files in <folder>/<user>/, named to clients as <name>¬¬<user>.
 */
package duas.sivuce.stubs;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.apache.axis.configuration.BasicServerConfig;
import org.apache.axis.handlers.soap.SOAPService;
import org.apache.axis.providers.java.RPCProvider;
import org.apache.axis.transport.http.SimpleAxisServer;

public class SivuceDuasWS {

	private static final String KEY_SEPARATOR = "¬¬";

	private static File folder;

	public boolean saveFile(String filename, byte[] contentFile, String identity) throws IOException {
		File dir = new File(folder, identity);
		dir.mkdirs();
		Files.write(new File(dir, filename).toPath(), contentFile);
		return true;
	}

	public String[] getListFileforUser(String user) {
		String[] names = new File(folder, user).list();
		if (names == null) {
			return new String[0];
		}
		for (int i = 0; i < names.length; i++) {
			names[i] += KEY_SEPARATOR + user;
		}
		return names;
	}

	public byte[] getFile(String key) throws IOException {
		File file = fileOf(key);
		return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
	}

	public boolean checkFileDownload(String key) {
		return fileOf(key).delete();
	}

	private static File fileOf(String key) {
		int cut = key.indexOf(KEY_SEPARATOR);
		return new File(new File(folder, key.substring(cut + KEY_SEPARATOR.length())), key.substring(0, cut));
	}

	/** Serves the files in the given folder on the given port (0: a free one) from a daemon thread. */
	public static SimpleAxisServer start(int port, File folder) throws Exception {
		SivuceDuasWS.folder = folder;
		SOAPService service = new SOAPService(new RPCProvider());
		service.setOption("className", SivuceDuasWS.class.getName());
		service.setOption("allowedMethods", "saveFile getListFileforUser getFile checkFileDownload");
		BasicServerConfig config = new BasicServerConfig();
		config.deployService("SivuceDuasWS", service);
		SimpleAxisServer server = new SimpleAxisServer();
		server.setMyConfig(config);
		server.setServerSocket(new ServerSocket(port));
		server.start(true);
		return server;
	}

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("SIVUCE DUAS stand-in on port " + args[0] + ", files in " + args[1]);
		Thread.currentThread().join();
	}
}
