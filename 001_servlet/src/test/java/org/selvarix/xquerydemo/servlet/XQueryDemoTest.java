package org.selvarix.xquerydemo.servlet;

import java.io.IOException;

import org.junit.jupiter.api.Test;

/** The jobs of this version of the servlet; the shared ones are in the base class. */
class XQueryDemoTest extends XQueryDemoWebAppTestBase {

	XQueryDemoTest() {
		// Each servlet version offers its own source URLs; the start page must show exactly these
		// two.
		super("http://data.example/Mondial/mondial.xml",
				"http://data.example/Teaching/SSD-SS04/xmlplayground/Shakespeare/hamlet.xml");
	}

	@Test
	void xmlServiceAnswersResultElement() throws IOException {
		assertXmlServiceAnswersResultElement();
	}
}
