/*
 * Exercises TestBase end to end against a stub portal process and a stub bare repository, and
 * against small in-process HTTP servers for single rules. Setup builds testpack.git with a
 * stbt-roku branch, links chromedriver and starts the portal on a free port, and the portal is
 * destroyed after the class. Each test first rewrites data.properties for the portal it needs,
 * then drives TestRunner or one TestBase method. It checks the HTML report through rows(), which
 * reads the static TestBase.reportFolder that runs and tests share.
 */
package setup;

import static org.testng.Assert.*;

import com.mop.qa.testrunner.TestRunner;
import com.relevantcodes.extentreports.ExtentReports;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import QualaNo.testreport3;

/** Runs in a scratch working directory (see pom.xml) against the stand-ins in stubs/. */
public class TestBaseTest {

	/**
	 * Test case names in the portal's file::function form.
	 */
	static final String LAUNCH = "tests/roku_home.py::test_launch", HOME = "tests/roku_home.py::test_home";
	/**
	 * The project root, which holds the stubs, data.properties and extent-config.xml, since the
	 * tests run elsewhere.
	 */
	static final String BASE = System.getProperty("basedir");
	Process portal;
	String portalUrl;

	@BeforeClass
	public void scratch() throws Exception {
		// Removes what a previous run left, so the working clone is made afresh and testpack.sh
		// starts empty.
		FileUtils.deleteDirectory(new File("Stbt-Project"));
		FileUtils.deleteDirectory(new File("testpack.git"));
		// waitFor makes sure the repository exists before the portal is given its path.
		new ProcessBuilder("bash", BASE+"/stubs/testpack.sh", new File("testpack.git").getAbsolutePath(), "stbt-roku").inheritIO().start().waitFor();
		FileUtils.copyFileToDirectory(new File(BASE, "extent-config.xml"), new File("."));
		// createSymbolicLink fails if the link already exists, hence the delete first.
		Files.deleteIfExists(Paths.get("chromedriver.exe"));
		Files.createSymbolicLink(Paths.get("chromedriver.exe"), Paths.get("/usr/bin/chromedriver"));
		int port = freePort();
		portal = new ProcessBuilder("python3", BASE+"/stubs/portal.py", "--port", ""+port, "--testpack", "testpack.git", "--job-seconds", "2").inheritIO().start();
		portalUrl = "http://127.0.0.1:"+port;
		// Polls up to 50 times at 100 ms, about 5 seconds. If the portal never answers, the loop
		// just ends and the tests go on.
		for (int i = 0; i < 50; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) { break; } catch (Exception notYet) { Thread.sleep(100); }
		}
	}

	@AfterClass(alwaysRun = true)
	public void stopPortal() {
		portal.destroy();
	}

	/** data.properties as shipped, pointed at this run's portal, with the given keys changed. */
	void settings(String... keyValues) throws Exception {
		Properties properties = new Properties();
		try (FileInputStream shipped = new FileInputStream(BASE+"/data.properties")) { properties.load(shipped); }
		properties.setProperty("portal_url", portalUrl);
		properties.setProperty("activation_url", portalUrl+"/activate");
		// Arguments are read as key/value pairs and may override portal_url itself. Each call
		// rewrites the whole file, so nothing set by an earlier test carries over.
		for (int i = 0; i < keyValues.length; i += 2) properties.setProperty(keyValues[i], keyValues[i+1]);
		try (FileOutputStream out = new FileOutputStream("data.properties")) { properties.store(out, null); }
	}

	static int freePort() throws Exception {
		// Port 0 lets the system pick a free port, but the socket closes on return, so the port is
		// only likely to be free afterwards.
		try (ServerSocket socket = new ServerSocket(0)) { return socket.getLocalPort(); }
	}

	/** The report's log rows as "status message screenshot-file". */
	static List<String> rows() throws Exception {
		String html = FileUtils.readFileToString(new File("ReportGenerator/"+TestBase.reportFolder+"/TestReport.html"), "UTF-8");
		// Group 1 is the status class, group 2 the optional step name and group 3 the details
		// cell.
		Matcher row = Pattern.compile("status (\\w+)'.*?</td>\\s*(?:<td class='step-name'>(.*?)</td>\\s*)?<td class='step-details'>(.*?)</td>", Pattern.DOTALL).matcher(html);
		List<String> rows = new ArrayList<>();
		while (row.find()) rows.add((row.group(1)+" "+(row.group(2) == null ? "" : row.group(2)+" ")+row.group(3).replaceAll("<.*src='[^']*/([^']*)'.*", "$1")).trim());
		return rows;
	}

	static File screenshot(String name) {
		return new File("ReportGenerator/"+TestBase.reportFolder+"/Screenshots/"+name);
	}

	@Test
	public void runReportsBothJobs() throws Exception {
		settings("OTT_Parallel", "No");
		TestRunner.main(new String[] { LAUNCH, HOME });
		List<String> rows = rows(), expected = new ArrayList<>();
		// The bare repository's newest commit is the one the run pushed, and its hash appears in
		// each "running" row.
		RevCommit pushed = Git.open(new File("testpack.git")).log().call().iterator().next();
		assertEquals(pushed.getFullMessage(), "Test Commit");
		// Each of the two jobs adds rows for both cases in order, giving twelve rows. Screenshot
		// and video numbers follow k.
		for (int job = 1; job <= 2; job++) {
			for (int k = 0; k < 2; k++) {
				String testCase = k == 0 ? LAUNCH : HOME;
				expected.addAll(List.of("info running "+testCase+" with remote roku at "+pushed.getName(),
						"pass "+testCase+" done screenshot_N_"+k+".png", "info Execution Recording below: video"+k+".webm"));
			}
		}
		// Screenshot numbers vary between runs, so screenshot_17_0.png is compared as
		// screenshot_N_0.png.
		assertEquals(rows.stream().map(r -> r.replaceAll("screenshot_\\d+_", "screenshot_N_")).collect(Collectors.toList()), expected);
		for (String row : rows) {
			// Every row but the "running" rows ends in a file name, including videoK.webm, that
			// must exist in Screenshots.
			assertTrue(row.startsWith("info running") || screenshot(row.substring(row.lastIndexOf(' ')+1)).isFile(), row);
		}
	}

	@Test
	public void runActivatesTheApp() throws Exception {
		settings("OTT_Parallel", "Yes");
		TestRunner.main(new String[] { LAUNCH });
		// With no matching row, "none" makes the file check fail with a readable message.
		String authenticated = rows().stream().filter(r -> r.startsWith("pass Authenticated Successfully")).findFirst().orElse("none");
		assertTrue(screenshot(authenticated.substring(authenticated.lastIndexOf(' ')+1)).isFile(), authenticated);
		assertTrue(ProcessHandle.allProcesses().noneMatch(p -> p.info().command().orElse("").endsWith("chromedriver")), "driver left running");
	}

	@Test
	public void runLogsErrorForRemoteNotOffered() throws Exception {
		settings("remote_control", "no-such-remote");
		TestRunner.main(new String[] { LAUNCH });
		assertTrue(rows().stream().anyMatch(r -> r.startsWith("error Exception")), rows().toString());
	}

	@Test
	public void createReportLogsEachMarker() throws Exception {
		// Each marker line carries this prefix before the marker text. Blank, traceback and
		// unmarked lines give no row, as the expected list shows.
		String prefix = "2026-12-17 10:00:00.000000         ";
		HttpServer server = serve(Map.of("/api/v1/jobs/j/results", "[{\"result_id\":\"/j/0\"}]",
				"/api/v1/result/j/0/artifacts/", "{\"a.png\":1,\"stdout.log\":1}", "/api/v1/result/j/0/artifacts/a.png", "png",
				"/api/v1/result/j/0/artifacts/stdout.log", String.join("\n", prefix+"Pass/ home shown screenshot :a.png", "", "Traceback:",
						prefix+"Pass/ menu shown", prefix+"Fail/ guide missing screenshot :a.png", prefix+"Fail/ search missing",
						prefix+"Info/ key sent", prefix+"Info/ remote ready screenshot :a.png", prefix+"no marker")));
		// createReport is called outside a run here, so the report state it writes to is set up by
		// hand.
		TestBase.reportFolder = "rules";
		TestBase.extent = new ExtentReports("ReportGenerator/rules/TestReport.html", true);
		TestBase.test = TestBase.extent.startTest("rules");
		testreport3.createReport("/j");
		TestBase.extent.endTest(TestBase.test);
		TestBase.extent.flush();
		server.stop(0);
		// The recording row is logged even though the listing has no video.webm.
		assertEquals(rows(), List.of("pass home shown a.png", "pass menu shown", "fail guide missing a.png", "fail search missing",
				"info key sent", "info remote ready a.png", "info Execution Recording below: video0.webm"));
		assertEquals(FileUtils.readFileToString(screenshot("a.png"), "UTF-8"), "png");
	}

	@Test
	public void pushKeepsCommitsTheCloneLacks() throws Exception {
		FileUtils.deleteDirectory(new File("other-clone"));
		// Another clone pushes to the branch first. The assert then shows that pushtoRemote left
		// their commit at the branch tip.
		try (Git other = Git.cloneRepository().setURI(new File("testpack.git").toURI().toString()).setBranch("stbt-roku").setDirectory(new File("other-clone")).call()) {
			RevCommit theirs = other.commit().setMessage("Their commit").call();
			other.push().call();
			gitpush.pushtoRemote();
			assertEquals(Git.open(new File("testpack.git")).getRepository().resolve("stbt-roku"), theirs.getId());
		}
		// Brings the working clone up to the tip this test left, for the tests that follow.
		Git.open(new File("Stbt-Project")).pull().setRemoteBranchName("stbt-roku").call();
	}

	@Test
	public void getCodeTakesFirstResultsCode() throws Exception {
		HttpServer server = serve(Map.of("/api/v1/jobs/j/results", "[{\"result_id\":\"/j/0\"},{\"result_id\":\"/j/1\"}]",
				"/api/v1/result/j/0/artifacts/test.txt", " 1A2B3C\n", "/api/v1/result/j/1/artifacts/test.txt", "FFFFFF"));
		// Only the first of two results is read, and its surrounding whitespace is trimmed: "
		// 1A2B3C\n" gives "1A2B3C".
		assertEquals(new TestBase().getCode("/j"), "1A2B3C");
		server.stop(0);
	}

	@Test
	public void settingsAndUnreachablePortal() throws Exception {
		// The port was just freed, so nothing listens there, and clickRun answers an empty string.
		settings("portal_url", "http://127.0.0.1:"+freePort());
		assertNull(TestBase.getPropertyValue("no_such_key"));
		TestRunner.testname = List.of(LAUNCH);
		assertEquals(TestBase.clickRun(), "");
	}

	/** A fake portal answering each path with a fixed body, for the rules of one job's results. */
	HttpServer serve(Map<String, String> bodies) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Lookup uses the path only, and unknown paths get status 200 with an empty body.
			byte[] body = bodies.getOrDefault(exchange.getRequestURI().getPath(), "").getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// Points data.properties at this server in place of the stub portal.
		settings("portal_url", "http://127.0.0.1:"+server.getAddress().getPort());
		return server;
	}
}
