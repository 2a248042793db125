package org.selvarix.xquerydemo.servlet;

/** This version of the servlet has no XML service: its jobs are the shared ones, in the base class. */
class XQueryDemoTest extends XQueryDemoWebAppTestBase {

	XQueryDemoTest() {
		// Must match the URLs this version's start page offers.
		super("http://xmldemo.example/Mondial/mondial.xml",
				"http://xmldemo.example/Teaching/SSD-SS04/xmlplayground/Shakespeare/hamlet.xml");
	}
}
