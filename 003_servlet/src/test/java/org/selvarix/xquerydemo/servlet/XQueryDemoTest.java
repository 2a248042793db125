package org.selvarix.xquerydemo.servlet;

import java.io.IOException;

import org.junit.jupiter.api.Test;

/** The jobs of this version of the servlet (it has no XML service); the shared ones are in the base class. */
class XQueryDemoTest extends XQueryDemoWebAppTestBase {

	XQueryDemoTest() {
		super("http://xmldemo.example/Mondial/mondial.xml",
				"http://xmldemo.example/Teaching/SSD-SS04/xmlplayground/Shakespeare/hamlet.xml");
	}

	@Test
	void queryAndUserUrlAreEscapedInThePage() throws IOException {
		String page = post("action", "send", "context", "userdef",
				"context-userdefined", "http://elsewhere.example/Mondial/mondial.xml?a=1&b=2",
				"query-text", "//country[@area > 500000]/name");
		assertContains(">//country[@area &gt; 500000]/name</TEXTAREA>", page);
		assertContains("value=\"http://elsewhere.example/Mondial/mondial.xml?a=1&amp;b=2\"", page);
		assertContains("<h3>Results: 1</h3>", page);
	}
}
