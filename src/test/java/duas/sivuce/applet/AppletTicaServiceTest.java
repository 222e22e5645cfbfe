/*
 * Runs AppletTica's upload and download jobs end to end against an in-process SOAP service. The
 * service is started once per class on a free port and serves files from a class-wide temporary
 * folder. Before each test the endpoint property is pointed at that port, and one test overrides
 * it with a port that was bound and then released. Files are written and read as ISO-8859-1, so
 * byte and string comparisons match what the service stores.
 */
package duas.sivuce.applet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.axis.transport.http.SimpleAxisServer;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import duas.sivuce.stubs.SivuceDuasWS;

/** The upload and download jobs against the web-service stand-in, started in-process. */
public class AppletTicaServiceTest {

	@ClassRule
	public static TemporaryFolder served = new TemporaryFolder();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static SimpleAxisServer server;

	@BeforeClass
	public static void startService() throws Exception {
		// Port 0 lets the operating system pick a free port, which pointAtService reads back from
		// the server socket.
		server = SivuceDuasWS.start(0, served.getRoot());
	}

	@AfterClass
	public static void stopService() {
		server.stop();
	}

	@Before
	public void pointAtService() {
		// Reset before every test, because failedUploadLeavesFileInPlace leaves the property
		// pointing at a closed port.
		endpointOnPort(server.getServerSocket().getLocalPort());
	}

	private static void endpointOnPort(int port) {
		System.setProperty("sivuce.ws.endpoint", "http://localhost:" + port + "/axis/services/SivuceDuasWS");
	}

	private static File write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("ISO-8859-1"));
		return file;
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
	}

	@Test
	public void uploadSendsFinishedFilesAndDeletesThem() throws Exception {
		File dir = tmp.getRoot();
		File pol = write(new File(dir, "TD/IN/a.POL"), "pol");
		File ida = write(new File(dir, "ID/IN/b.IDA"), "ida");
		File done = write(new File(dir, "TD/IN/c.POL_SIVUCE_UPLOAD_OK"), "done");
		AppletTica.scanAndUploadFile(dir.getPath(), "up");
		assertFalse(pol.exists());
		assertFalse(ida.exists());
		assertTrue(done.exists());
		String[] listed = AppletTica.getListFiles("up");
		Arrays.sort(listed);
		// Listed names have the user appended after the separator. The list is sorted first
		// because the order of a directory listing is unspecified.
		assertArrayEquals(new String[] { "a.POL¬¬up", "b.IDA¬¬up" }, listed);
		assertArrayEquals("pol".getBytes(), AppletTica.getFile("a.POL¬¬up"));
		assertArrayEquals("ida".getBytes(), AppletTica.getFile("b.IDA¬¬up"));
	}

	@Test
	public void failedUploadLeavesFileInPlace() throws Exception {
		// The socket is closed when the try block ends, so the port it held no longer accepts
		// connections and each upload call fails.
		try (ServerSocket closed = new ServerSocket(0)) {
			endpointOnPort(closed.getLocalPort());
		}
		File pol = write(new File(tmp.getRoot(), "TD/IN/a.POL"), "pol");
		AppletTica.scanAndUploadFile(tmp.getRoot().getPath(), "failed");
		assertTrue(pol.exists());
	}

	@Test
	public void downloadWritesUnderTypeOutAndConfirms() throws Exception {
		write(new File(served.getRoot(), "down/a.POL"), "<?xml version=\"1.0\"?><a>é</a>");
		write(new File(served.getRoot(), "down/b.NAR"), "nar");
		write(new File(served.getRoot(), "down/NOEXT"), "plain");
		File dir = tmp.getRoot();
		AppletTica.downloadFiles(dir.getPath(), "down");
		// Expects the XML declaration to be rewritten to name ISO-8859-1. Files are routed by
		// extension: .POL to TD/OUT, .NAR to VGNOR/OUT, and a name without an extension to plain
		// OUT.
		assertEquals("<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?><a>é</a>", read(new File(dir, "TD/OUT/a.POL")));
		assertEquals("nar", read(new File(dir, "VGNOR/OUT/b.NAR")));
		assertEquals("plain", read(new File(dir, "OUT/NOEXT")));
		// An empty list shows that each downloaded file was confirmed and then removed from the
		// service.
		assertEquals(0, AppletTica.getListFiles("down").length);
		assertFalse(AppletTicaTest.otherCodeHasAllPermissions());
	}

	@Test
	public void failedWriteLeavesFileOnService() throws Exception {
		write(new File(served.getRoot(), "kept/a.POL"), "pol");
		// A folder cannot be created under a regular file, so the write fails and the file must
		// stay listed because it was never confirmed.
		AppletTica.downloadFiles(tmp.newFile("notADir").getPath() + "/down", "kept");
		assertArrayEquals(new String[] { "a.POL¬¬kept" }, AppletTica.getListFiles("kept"));
	}
}
