/*
 * Starts a data server process and an embedded Tomcat once per test class, then drives the
 * servlet's form over HTTP and checks the pages it returns. The data server runs as a child JVM,
 * and the port it prints becomes this JVM's HTTP proxy, so the servlet's fetches of the source
 * URLs reach it whatever host they name. Subclasses pass the two source URLs their servlet offers,
 * and the shared tests build requests and expected radio-button markup from them. post and get
 * read each response body whole as UTF-8 through read, and both need the servletURL that start
 * sets.
 */
package org.selvarix.xquerydemo.servlet;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The jobs that the three versions of the servlet share, through the module's
 * web application (the shared web folder and its web.xml) in embedded Tomcat 9.
 * The servlet reads its sources from the data stand-in in stubs/, reached as
 * the HTTP proxy of this JVM.
 */
abstract class XQueryDemoWebAppTestBase {

	/**
	 * One template on the root writes an html page with one paragraph per country name. Sent as
	 * query text, it makes the servlet answer an "XSLT Result" page.
	 * stylesheetThatDoesNotCompileAnswersError replaces the text select="name", so that text must
	 * stay.
	 */
	static final String XSLT = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
			+ "<xsl:template match=\"/\"><html><body><xsl:for-each select=\"//country\">"
			+ "<p><xsl:value-of select=\"name\"/></p></xsl:for-each></body></html></xsl:template></xsl:stylesheet>";

	/**
	 * These are static because start and stop are per-class hooks; every test of the class shares
	 * one server pair.
	 */
	private static Process dataServer;
	private static Tomcat tomcat;
	private static String servletURL;

	/**
	 * The servlet's markup is compared against these exactly, so they must match its option values
	 * character for character.
	 */
	final String mondialURL;
	final String hamletURL;

	XQueryDemoWebAppTestBase(String mondialURL, String hamletURL) {
		this.mondialURL = mondialURL;
		this.hamletURL = hamletURL;
	}

	@BeforeAll
	static void start() throws Exception {
		// The child JVM is the running JVM's java, launching the single-file program, with port 0
		// to take a free port. It runs from the parent folder because stubs/ lies there. Its
		// stderr is merged into the stream read below.
		dataServer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/DataServer.java", "0")
				.directory(new File("..")).redirectErrorStream(true).start();
		// This blocks until the first output line, the one naming the port; null means the process
		// ended without printing anything.
		String started = new BufferedReader(new InputStreamReader(dataServer.getInputStream())).readLine();
		assertNotNull(started, "the data stand-in did not start");
		System.setProperty("http.proxyHost", "127.0.0.1");
		// The port is the text after the last space, so a line ending "on port 41234" gives
		// "41234".
		System.setProperty("http.proxyPort", started.substring(started.lastIndexOf(' ') + 1));

		tomcat = new Tomcat();
		tomcat.setBaseDir(new File("target/tomcat").getAbsolutePath());
		// Port 0 lets the system choose. getConnector creates the default connector, without which
		// Tomcat opens no HTTP listener, and the bound port can only be read after start.
		tomcat.setPort(0);
		tomcat.getConnector();
		tomcat.addWebapp("/xquerydemo", new File("../src/main/webapp").getAbsolutePath());
		tomcat.start();
		servletURL = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/xquerydemo/XQueryDemo";
	}

	@AfterAll
	static void stop() throws Exception {
		// Null checks cover a start that failed partway, for example at assertNotNull, before
		// tomcat was assigned.
		if (tomcat != null) {
			tomcat.stop();
			tomcat.destroy();
		}
		if (dataServer != null) {
			dataServer.destroy();
		}
	}

	/** POSTs the form fields, given as name, value, name, value ... */
	static String post(String... fields) throws IOException {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < fields.length; i += 2) {
			// Fields come in pairs, and an odd count throws on fields[i + 1]. Only values are
			// encoded, so ("action", "send", "query-text", "a b") gives
			// "action=send&query-text=a+b".
			body.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(servletURL).openConnection();
		// Asking for output makes HttpURLConnection send a POST. getInputStream throws on 4xx or
		// 5xx statuses, so the error tests rely on error pages arriving with a success status.
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.toString().getBytes("UTF-8"));
		}
		return read(connection.getInputStream());
	}

	/**
	 * The query is appended raw: pass "" or an already encoded string starting with "?".
	 */
	static String get(String query) throws IOException {
		return read(new URL(servletURL + query).openStream());
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// read returns -1 at end of stream, which ends the loop.
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return bytes.toString("UTF-8");
	}

	static void assertContains(String expected, String page) {
		// The supplier builds the message, with the whole page, only when the check fails.
		assertTrue(page.contains(expected), () -> "expected " + expected + " in:\n" + page);
	}

	/**
	 * This is the attribute text of a selected radio button, value first and checked second, as
	 * the servlet writes it.
	 */
	String checked(String source) {
		return "value=\"" + source + "\" checked=\"checked\"";
	}

	@Test
	void startPageOffersTheFormWithMondialChecked() throws IOException {
		// The plain GET and the reset action must both produce the same start page.
		for (String page : new String[] { get(""), post("action", "reset") }) {
			assertContains("<TITLE>XQuery and XSLT Demo</TITLE>", page);
			assertContains(checked(mondialURL), page);
			assertContains("value=\"" + hamletURL + "\"", page);
			assertFalse(page.contains(checked(hamletURL)), page);
		}
	}

	@Test
	void xqueryOnMondialListsEachNodeAsEscapedXml() throws IOException {
		String page = post("action", "send", "context", mondialURL, "query-text", "//country[@area > 100000]/name");
		assertContains("<TITLE>XQuery Results</TITLE>", page);
		assertContains(checked(mondialURL), page);
		assertContains("<h3>Results: 2</h3>", page);
		assertContains("<pre>&lt;name&gt;Germany&lt;/name&gt;", page);
		assertContains("<pre>&lt;name&gt;France&lt;/name&gt;", page);
	}

	@Test
	void xqueryOnHamletKeepsTheQueryAndChecksHamlet() throws IOException {
		String page = post("action", "send", "context", hamletURL, "query-text", "count(//SPEECH)");
		assertContains(checked(hamletURL), page);
		assertFalse(page.contains(checked(mondialURL)), page);
		assertContains(">count(//SPEECH)</TEXTAREA>", page);
		assertContains("<h3>Results: 1</h3>", page);
		assertContains(">8</td>", page);
	}

	@Test
	void xqueryOnUserUrlKeepsTheUrl() throws IOException {
		String userURL = "http://elsewhere.example/Mondial/mondial.xml";
		// "userdef" selects the radio button that makes the servlet read the URL typed in
		// context-userdefined.
		String page = post("action", "send", "context", "userdef", "context-userdefined", userURL,
				"query-text", "//country[last()]/name/string()");
		assertContains(checked("userdef"), page);
		assertContains("name=\"context-userdefined\" size=\"80\" value=\"" + userURL + "\"", page);
		assertContains(">Denmark</td>", page);
	}

	@Test
	void queryUserUrlAndValuesAreEscapedInThePage() throws IOException {
		String page = post("action", "send", "context", "userdef",
				"context-userdefined", "http://elsewhere.example/Mondial/mondial.xml?a=1&b=2",
				"query-text", "//country[@area > 500000]/name, '<b>bold</b>'");
		// The echoed query must have &, <, > and the single quote escaped, the quote as &#39;.
		assertContains(">//country[@area &gt; 500000]/name, &#39;&lt;b&gt;bold&lt;/b&gt;&#39;</TEXTAREA>", page);
		assertContains("value=\"http://elsewhere.example/Mondial/mondial.xml?a=1&amp;b=2\"", page);
		assertContains("<h3>Results: 2</h3>", page);
		assertContains(">&lt;b&gt;bold&lt;/b&gt;</td>", page);
	}

	@Test
	void aRequestKeepsItsSourceWhileAnotherRuns() throws Exception {
		// fetching shows the servlet has asked for the slow document; answer releases the held
		// response. Together they keep one request blocked inside the servlet while a second one
		// runs, and the slow page must still show its own source.
		CountDownLatch fetching = new CountDownLatch(1);
		CountDownLatch answer = new CountDownLatch(1);
		HttpServer slowHost = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		slowHost.createContext("/slow.xml", exchange -> {
			fetching.countDown();
			try {
				answer.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			byte[] body = "<slow/>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		slowHost.start();
		// By default the JVM sends requests to localhost without the proxy, so the servlet
		// contacts this server directly.
		String slowURL = "http://localhost:" + slowHost.getAddress().getPort() + "/slow.xml";
		ExecutorService clients = Executors.newFixedThreadPool(2);
		try {
			Future<String> slow = clients.submit(() -> post("action", "send", "context", "userdef",
					"context-userdefined", slowURL, "query-text", "name(*)"));
			assertTrue(fetching.await(10, TimeUnit.SECONDS));
			Future<String> other = clients.submit(() -> post("action", "send", "context", hamletURL, "query-text", "1"));
			try {
				// A timeout is tolerated because the servlet may serialize requests; the
				// assertions check only what each page shows.
				other.get(2, TimeUnit.SECONDS);
			} catch (TimeoutException waitingForTheSlowRequest) {
				// the other request may wait; the slow one goes on below
			}
			answer.countDown();
			String slowPage = slow.get(10, TimeUnit.SECONDS);
			assertContains(checked("userdef"), slowPage);
			assertContains("value=\"" + slowURL + "\"", slowPage);
			// name(*) on the document <slow/> yields its root element's name.
			assertContains(">slow</td>", slowPage);
			assertContains(checked(hamletURL), other.get(10, TimeUnit.SECONDS));
		} finally {
			// Counting down again releases a handler still waiting after an earlier failure; a
			// count already at zero is unaffected.
			answer.countDown();
			clients.shutdownNow();
			slowHost.stop(0);
		}
	}

	@Test
	void shortDocumentNamesStandForTheSources() throws IOException {
		String page = post("action", "send", "context", mondialURL,
				"query-text", "count(doc(\"mondial.xml\")//city), count(doc('hamlet.xml')//LINE)");
		assertContains("<h3>Results: 2</h3>", page);
		assertContains(">14</td>", page);
		assertContains(">9</td>", page);
	}

	@Test
	void resultAsHtmlAnswersAnHtmlElementItselfAndElseTheResultsPage() throws IOException {
		// The action text selects HTML output: a single html element comes back as the page
		// itself, anything else as the normal results page with a note.
		String html = post("action", "send Result as HTML", "context", mondialURL,
				"query-text", "<html><body><p>{count(//country)} countries</p></body></html>");
		assertTrue(html.startsWith("<html>"), html);
		assertContains("<p>6 countries</p>", html);

		String page = post("action", "send Result as HTML", "context", mondialURL, "query-text", "//country/name");
		assertContains("<h3>Results: 6</h3>", page);
		assertContains("(the result contains more than one node or is not an html element)", page);
	}

	@Test
	void xsltRunsTheStylesheetOnTheSource() throws IOException {
		String page = post("action", "send", "context", mondialURL, "query-text", XSLT);
		assertContains("<TITLE>XSLT Result</TITLE>", page);
		assertContains("&lt;p&gt;Germany&lt;/p&gt;", page);

		String html = post("action", "send Result as HTML", "context", mondialURL, "query-text", XSLT);
		assertTrue(html.startsWith("<html>"), html);
		assertContains("<p>Denmark</p>", html);
	}

	@Test
	void queryThatDoesNotCompileAnswersError() throws IOException {
		String page = post("action", "send", "context", mondialURL, "query-text", "//country[");
		assertContains("<h1>ERROR</h1><p>net.sf.saxon.trans.XPathException", page);

		String escaped = post("action", "send", "context", mondialURL, "query-text", "xs:integer('<b>bold</b>')");
		assertContains("<h1>ERROR</h1><p>net.sf.saxon.trans.XPathException", escaped);
		assertContains("&lt;b&gt;bold&lt;/b&gt;", escaped);
		// The error message must appear escaped and never as live markup.
		assertFalse(escaped.contains("<b>bold"), escaped);
	}

	@Test
	void userUrlThatCannotBeReadAnswersError() throws IOException {
		String page = post("action", "send", "context", "userdef",
				"context-userdefined", "http://elsewhere.example/missing.xml", "query-text", "1");
		assertContains("<h1>ERROR</h1><p>net.sf.saxon.trans.XPathException", page);
		assertContains("http://elsewhere.example/missing.xml", page);
	}

	@Test
	void stylesheetThatDoesNotCompileAnswersError() throws IOException {
		String page = post("action", "send", "context", mondialURL,
				"query-text", XSLT.replace("select=\"name\"", "select=\"<b>((\""));
		assertContains("<h1>ERROR</h1><p>javax.xml.transform.TransformerConfigurationException", page);
		assertContains("&#39;&lt;&#39; character", page);
	}

	/** The XML service (action=query) of 001 and 002: GET on Mondial, POST on the source named. */
	void assertXmlServiceAnswersResultElement() throws IOException {
		// A GET with action=query and no context runs on Mondial; the reply is a bare result
		// element, not a form page.
		String result = get("?action=query&query-text=" + URLEncoder.encode("//city[population > 1500000]/name, count(//city)", "UTF-8"));
		assertTrue(result.startsWith("<result><name>Berlin</name>"), result);
		assertContains("<name>Vienna</name>\n14 </result>", result);

		assertContains("<result>8 </result>", post("action", "query", "context", hamletURL, "query-text", "count(//SPEECH)"));
	}
}
