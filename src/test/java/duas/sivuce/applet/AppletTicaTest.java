/*
 * Checks AppletTica's extension-to-folder routing, its input scan and the stopping of its two
 * worker threads, all without a running service. After some steps it also checks which code
 * sources the security policy in force grants all permissions to.
 */
package duas.sivuce.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.Policy;
import java.security.cert.Certificate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AppletTicaTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Whether the policy in force gives all permissions to code other than the applet's. */
	static boolean otherCodeHasAllPermissions() throws Exception {
		CodeSource other = new CodeSource(new URL("file:/other.jar"), (Certificate[]) null);
		CodeSource applet = AppletTica.class.getProtectionDomain().getCodeSource();
		// Fails the test unless the applet's own code source holds AllPermission. The return value
		// then reports whether an unrelated jar URL holds it too.
		assertTrue(Policy.getPolicy().getPermissions(applet).implies(new AllPermission()));
		return Policy.getPolicy().getPermissions(other).implies(new AllPermission());
	}

	@Test
	public void calculatePathFilesByExtensionUnderTypeOut() {
		String dir = tmp.getRoot().getPath();
		// Each pair is an extension and the top folder it should land under. Lower-case .mes still
		// maps to MEASO.
		String[][] cases = { { ".POL", "TD" }, { ".NAR", "VGNOR" }, { ".mes", "MEASO" } };
		for (String[] c : cases) {
			String path = AppletTica.calculatePath(c[0], dir, "a" + c[0]);
			assertEquals(new File(dir, c[1] + "/OUT/a" + c[0]), new File(path));
			assertTrue(new File(dir, c[1] + "/OUT").isDirectory());
		}
		// An extension matching no folder goes straight to OUT, which is created on demand.
		assertEquals(new File(dir, "OUT/b.xyz"), new File(AppletTica.calculatePath(".xyz", dir, "b.xyz")));
		assertTrue(new File(dir, "OUT").isDirectory());
	}

	@Test
	public void scanSkipsMissingFoldersAndUploadedFiles() throws Exception {
		File done = new File(tmp.newFolder("TD", "IN"), "a.POL_SIVUCE_UPLOAD_OK");
		assertTrue(done.createNewFile());
		AppletTica.scanAndUploadFile(tmp.getRoot().getPath(), "164");
		assertTrue(done.exists());
		assertFalse(otherCodeHasAllPermissions());
	}

	@Test
	public void stopEndsBothLoops() throws Exception {
		AppletTica applet = new AppletTica();
		AppletTica.runUpload(tmp.getRoot().getPath(), "164");
		AppletTica.runDownload(tmp.getRoot().getPath(), "164");
		applet.stop();
		// Bounded joins keep a stuck thread from hanging the suite, and the isAlive checks then
		// report the failure.
		AppletTica.uploadThread.join(2000);
		AppletTica.downloadThread.join(2000);
		assertFalse(AppletTica.uploadThread.isAlive());
		assertFalse(AppletTica.downloadThread.isAlive());
	}
}
