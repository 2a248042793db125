package org.selvarix.xquerydemo.servlet;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.TransformerFactoryImpl;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.TreeInfo;
import net.sf.saxon.query.DynamicQueryContext;
import net.sf.saxon.query.QueryResult;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.query.XQueryExpression;
import net.sf.saxon.trans.XPathException;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * This class defines a web service that accepts queries and answers them via a
 * web page.
 */
public class XQueryDemo extends HttpServlet {

	private static Logger logger = Logger
			.getLogger(XQueryDemo.class);

	// page template
	private String indexhtmlfile = "index.html";

	private static final long serialVersionUID = 1L;

	/**
	 * contains the path we want to get XML from is changed to userdefined URL
	 * and only documentURL will be used
	 */
	private String documentURL;

	static String mondialURL = "http://data.example/Mondial/mondial.xml";
	// local Mondial file, used if present
	static final String mondialDirPath = "/home/user/Mondial/Mondial-III/mondial.xml";
	static final String mondialFileURL = "file:"+mondialDirPath;

	static final String hamletDirPath = "/home/user/teaching/ssd/Shakespeare/hamlet.xml";
	static final String hamletFileURL = "file:"+hamletDirPath;	
	
	static String hamletURL = "http://data.example/Teaching/SSD-SS04/xmlplayground/Shakespeare/hamlet.xml";
	/**
	 * specifies the output format contains "html", "xml", "page"
	 */
	private String output = "page";

	/**
	 * indicates the user-defined source document is set
	 */
	private boolean userdefined = false;

	// checked in constructor whether the local files exist
	private static boolean mondialIsHere = false;
	private static boolean hamletIsHere= false;
	
	/**
	 * The URLs are static, so creating any instance switches them to the local file URLs whenever
	 * those files exist.
	 */
	public XQueryDemo() {
		/*
		 * if the local file exists set the URL to the file URL, otherwise keep
		 * the web URL
		 */
		mondialIsHere = new File(mondialDirPath).exists();
		if (mondialIsHere) {
			mondialURL = mondialFileURL;
		}
		
		hamletIsHere = new File(hamletDirPath).exists();
		if (hamletIsHere) {
			hamletURL = hamletFileURL;
		}
	}

	/**
	 * Process a POST.
	 * 
	 * @throws ServletException
	 **/
	@Override
	protected synchronized void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

		PropertyConfigurator
				.configure(getServletContext().getRealPath("/") + "WEB-INF"
						+ File.separatorChar + "log4j.properties");

		// documentURL, output and userdefined are instance fields shared by every request. They
		// are reset at the start of each request, and the synchronized handlers keep two requests
		// from interleaving them.
		documentURL = mondialURL;
		logger.info("doPost: use mondial source: " + mondialURL);
		userdefined = false;
		output = "page";

		logger.info("XQuery Demo doPost received a request ...");
		try {
			// The request encoding must be set before the first getParameter call; once the
			// parameters have been parsed, it no longer has any effect.
			req.setCharacterEncoding("UTF-8");
			String action = req.getParameter("action");
			logger.debug("action parameter: " + action);
			resp.setContentType("text/html");
			resp.setCharacterEncoding("UTF-8");
			PrintWriter out = resp.getWriter();
			// A null or "reset" action becomes "default", which matches none of the later
			// branches, so only the index page is sent.
			if (action == null || action.equals("reset")) {
				// send back HTML page
				action = "default";
				out.println(createIndexHtml("XQuery and XSLT Demo", "",
						true));
			}
			if (action.equals("send") || action.equals("send Result as HTML")) {
				if (action.equals("send Result as HTML")) {
					output = "html";
				}
				process(req, out);
			}
			/* process xml query */
			if (action.equals("query")) {
				// use the mondial document
				documentURL = mondialURL;
				output = "xml";
				// process() still takes the document from the "context" parameter and falls back
				// to Mondial only when that parameter is absent.
				process(req, out);
			}
		} catch (IOException ie) {
			logger.error("An IOException occured: ", ie);
		} catch (Throwable t) {
			logger.error(t.getMessage(), t);
			throw new ServletException(t);
		}

	} // doPost

	/**
	 * Process a GET.
	 * 
	 * @throws ServletException
	 **/
	@Override
	protected synchronized void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

		PropertyConfigurator
				.configure(getServletContext().getRealPath("/") + "WEB-INF"
						+ File.separatorChar + "log4j.properties");
		logger.info("doGet: use mondial source: " + mondialURL);
		documentURL = mondialURL;
		userdefined = false;
		output = "xml";

		logger.info("XQuery demo doGet received a request ...");
		try {
			String action = req.getParameter("action");
			logger.debug("action parameter: " + action);
			resp.setContentType("text/html");
			resp.setCharacterEncoding("UTF-8");
			PrintWriter out = resp.getWriter();
			if (action == null) {
				// send back HTML page
				action = "default";
				out.println(createIndexHtml("XQuery and XSLT Demo", "",
						true));
			} else if (action.equals("query")) {
				output = "xml";
				process(req, out);
			}
		} catch (IOException ie) {
			logger.error("An IOException occured: ", ie);
		} catch (Throwable t) {
			logger.error(t.getMessage(), t);
			throw new ServletException(t);
		}
	} // doGet

	/**
	 * process means query evaluation
	 * 
	 * @param req
	 * @param out
	 */
	private void process(HttpServletRequest req, PrintWriter out) {
		String querytext = req.getParameter("query-text");
		if (querytext == null) {
			querytext = "";
		}

		// check what document is requested
		String reqURL = req.getParameter("context");

		if (reqURL == null) {
			documentURL = mondialURL;
		} else {
			documentURL = reqURL;
		}

		if (documentURL.equals("userdef")) {
			documentURL = req.getParameter("context-userdefined");
			userdefined = true;
		} else {
			userdefined = false;
		}

		// Any query text containing the XSLT namespace URI, anywhere and even inside a comment, is
		// handled as a stylesheet.
		if (querytext.contains("http://www.w3.org/1999/XSL/Transform")) {
			processXSLT(req, out, querytext);
		} else {
			processXQuery(req, out, querytext);
		}
	}

	/**
	 * evaluate the querytext on the given documentURL
	 * 
	 * @param req
	 * @param out
	 * @param querytext
	 */
	private void processXQuery(HttpServletRequest req, PrintWriter out,
			String querytext) {

		int resultcount = 0;

		StringBuffer toReturn = new StringBuffer();

		logger.info("Query received: " + querytext);

		// A fresh Configuration is created for every query, so the source document is parsed again
		// on each request.
		Configuration config = new Configuration();

		try {
			DynamicQueryContext dynamicContext = new DynamicQueryContext(config);
			// The timestamps printed before and after building the tree show on standard output
			// how long the document took to load.
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
			System.out.println(sdf.format(new Date()));
			TreeInfo tree = config.buildDocumentTree(new StreamSource(
					documentURL));
			System.out.println(sdf.format(new Date()));
			dynamicContext.setContextItem(tree.getRootNode());

			StaticQueryContext staticContext = config.newStaticQueryContext();
			// replace the short document names by their URLs
			if (querytext.contains("\"mondial.xml\"")
					|| querytext.contains("'mondial.xml'")) {
				// Once a quoted "mondial.xml" is present, every occurrence of that text in the
				// query is replaced, including unquoted ones.
				querytext = querytext.replace("mondial.xml", mondialURL);
			}
			if (querytext.contains("\"hamlet.xml\"")
					|| querytext.contains("'hamlet.xml'")) {
				querytext = querytext.replace("hamlet.xml", hamletURL);
			}
			System.out.println(querytext);
			// Each "&" in the query is compiled as "&amp;", e.g. "a & b" is passed on as "a &amp;
			// b".
			XQueryExpression exp = staticContext.compileQuery(querytext.replace("&","&amp;"));

			List<?> sxresults = exp.evaluate(dynamicContext);

			// if the result is a single html element (identified by name
			// 'html') and html output is requested, it is sent back as the
			// web page; otherwise xml results or a result page are sent.
			if ("html".equals(output) && sxresults.size() == 1
					&& sxresults.get(0) instanceof NodeInfo
					&& ((NodeInfo) sxresults.get(0)).getLocalPart().toLowerCase().equals("html")) {
				toReturn.append(getXMLResult((NodeInfo) sxresults.get(0)));

			} else if ("xml".equals(output)) {
				// all results are wrapped in a result root node
				toReturn.append("<result>");
				Object sxresult = null;
				Iterator<?> iter = sxresults.iterator();
				while (iter.hasNext()) {
					sxresult = iter.next();
					if (sxresult instanceof NodeInfo) {
						toReturn.append(getXMLResult((NodeInfo) sxresult));
					} else {
						// Each atomic value is followed by a space, e.g. the values 1 and 2 give
						// "<result>1 2 </result>".
						toReturn.append(sxresult.toString());
						toReturn.append(" ");
					}
				}
				toReturn.append("</result>");
			} else {
				// The template is loaded without its closing tags so that the result table stays
				// inside the body. The footer is added only in "page" mode.
				toReturn.append(createIndexHtml("XQuery Results", querytext,
						false));
				toReturn.append("<h3>Results: $results-QQQ</h3>");
				if("html".equals(output)) {
					toReturn.append("(the result contains more than one node or is not an html element)");
				}
				toReturn.append("<table border=\"0\">");
				Object sxresult = null;
				Iterator<?> iter = sxresults.iterator();
				while (iter.hasNext()) {
					sxresult = iter.next();
					resultcount++;
					if (sxresult instanceof NodeInfo) {
						try {
							// print multiline XML
							String xmlResult = getXMLResult((NodeInfo) sxresult);

							// The counter is incremented before this check, so odd rows (the
							// first, third, ...) get the yellow background.
							if ((resultcount % 2) == 0) {
								toReturn.append("<tr><td><pre>");
							} else {
								toReturn
										.append("<tr><td bgcolor=\"#FFFF99\"><pre>");
							}

							// replace xml tags by entities
							xmlResult = xmlResult.replaceAll("<", "&lt;");
							xmlResult = xmlResult.replaceAll(">", "&gt;");

							toReturn.append(xmlResult);
							toReturn.append("</pre></td></tr>");
						} catch (Exception e) {
							toReturn.append("<p>" + escapeHtml(e.toString()) + "</p>");
						}

					} else {
						// alternate the row color
						if ((resultcount % 2) == 0) {
							toReturn.append("<tr><td>");
						} else {
							toReturn.append("<tr><td bgcolor=\"#FFFF99\">");
						}

						// result is not a node
						String ss = sxresult.toString();
						// An empty string is written as a non-breaking space so that the table
						// cell is not collapsed.
						if ("".equals(ss)) {
							toReturn.append("&nbsp;");
						} else {
							toReturn.append(escapeHtml(ss));
						}
						toReturn.append("</td></tr>");
					}
				}
				toReturn.append("</table>");

			}
		} catch (XPathException e) {
			toReturn.append("<h1>ERROR</h1><p>" + escapeHtml(e.toString()) + "</p>");
			logger.error("Error: " + e.toString());
			e.printStackTrace();
		} catch (Exception e) {
			// Unlike an XPathException, this message goes straight to the response, so it appears
			// before the partial results that are printed afterwards.
			out.println("<h1>ERROR</h1><p>" + escapeHtml(e.toString()) + "</p>");
			logger.error("Error: " + e.toString());
			e.printStackTrace();
		}

		if ("page".equals(output)) {
			toReturn.append(createDocumentFooter());
		}

		// number of results
		String htmlresult = toReturn.toString();
		// The result count is known only after the loop, so the page header gets the $results-QQQ
		// placeholder first and the number is filled in here, e.g. three rows give "Results: 3".
		// The xml and single-html outputs never contain the placeholder, so this has no effect on
		// them.
		htmlresult = htmlresult.replace("$results-QQQ", Integer
				.toString(resultcount));

		out.println(htmlresult);
	} // processXQuery

	/**
	 * evaluate the querytext on the given documentURL. Here the output method
	 * specified by the GUI has higher preference.
	 * 
	 * @param req
	 * @param out
	 * @param querytext
	 */
	private void processXSLT(HttpServletRequest req, PrintWriter out,
			String querytext) {

		logger.info("XSLT stylesheet received: " + querytext);

		TransformerFactory tFactory = new TransformerFactoryImpl();

		// invoke Saxon TransformerFactory
		System.setProperty("javax.xml.transform.TransformerFactory",
				"net.sf.saxon.TransformerFactoryImpl");

		try {
			StringReader reader = new StringReader(querytext);
			Transformer transformer = tFactory.newTransformer(new StreamSource(
					reader)); // XSLT stylesheet from the query text
			if ("html".equals(output)) {
				// In html mode the transformation output is written directly to the response, with
				// no page wrapper and no footer.
				transformer.transform(new StreamSource(documentURL),
						new StreamResult(out));
			} else {
				out.append(createIndexHtml("XSLT Result", querytext,
						false));
				out.append("<h3>Result</h3>");
				out.append("<table border=\"0\">");

				out.append("<tr><td><pre>");
				// replace xml tags by entities, see also XQuery Part
				StringWriter writer = new StringWriter();
				transformer.transform(new StreamSource(documentURL),
						new StreamResult(writer));

				String xmlResult = writer.toString();
				xmlResult = xmlResult.replaceAll("<", "&lt;");
				xmlResult = xmlResult.replaceAll(">", "&gt;");
				out.append(xmlResult);
				out.append("</pre></td></tr>");
				out.append("</table>");
			}
		} catch (TransformerException e) {
			out.append("<h1>ERROR</h1><p>" + escapeHtml(e.toString()) + "</p>");
			logger.error("Error: " + e.toString());
		} catch (Exception e) {
			out.println("<h1>ERROR</h1><p>" + escapeHtml(e.toString()) + "</p>");
			logger.error("Error: " + e.toString());
		}

		if ("page".equals(output)) {
			out.append(createDocumentFooter());
		}
	} // processXSLT

	/**
	 * Node Object to String conversion, use for XQuery results preferred as
	 * multiline XML result
	 * 
	 * @param ni
	 * @return nodeAsString
	 * @throws XPathException
	 */
	private String getXMLResult(NodeInfo ni) throws XPathException {
		Properties outputProp = new Properties();
		outputProp.setProperty(OutputKeys.INDENT, "yes");
		outputProp.setProperty(OutputKeys.METHOD, "xml");
		outputProp.setProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		// The node is serialized as UTF-8 bytes and decoded as UTF-8, so non-ASCII characters keep
		// their values.
		OutputStreamWriter outWriter = new OutputStreamWriter(bout, StandardCharsets.UTF_8);
		QueryResult.serialize(ni, new StreamResult(outWriter), outputProp);
		return new String(bout.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * Reading the index html page content
	 * 
	 * @param header
	 *            the document header
	 * @param query
	 *            the xquery query
	 * @param iffooter
	 *            switches for footer
	 */
	private String createIndexHtml(String header, String query, Boolean iffooter) {
		StringBuffer indexhtml = new StringBuffer();
		String buffer;

		FileReader fr;
		BufferedReader br;
		File inputfile;

		String indexstring, indexhtmlfilename = "";

		indexhtmlfilename = getServletContext().getRealPath("/")
				+ indexhtmlfile;

		try {
			inputfile = new File(indexhtmlfilename);
			fr = new FileReader(inputfile);
			br = new BufferedReader(fr);
			// readLine drops the line terminators, so the template lines are joined without any
			// line breaks.
			while ((buffer = br.readLine()) != null) {
				indexhtml.append(buffer);
			}
			br.close();
		} catch (Exception e) {
			indexhtml = new StringBuffer(createDocumentHeader("Error") + "<p>"
					+ e.toString() + "</p>" + createDocumentFooter());
		}

		indexstring = indexhtml.toString();
		// The template is filled by plain text replacement of fixed marker strings, and every
		// occurrence of each marker is replaced.
		indexstring = indexstring.replace("XQuery and XSLT Demo", header);
		indexstring = indexstring.replace("xquery definition", escapeHtml(query));
		indexstring = indexstring.replace("mondialURL", mondialURL);
		indexstring = indexstring.replace("hamletURL", hamletURL);

		// take out the closing tags
		if (!iffooter) {
			// Only the upper-case closing tags are removed.
			indexstring = indexstring.replace("</BODY>", "");
			indexstring = indexstring.replace("</HTML>", "");
		}

		// set value of user defined to URL, set radio button to user defined,
		// open that filed
		if (userdefined) {
			indexstring = indexstring.replace("uploadURL", escapeHtml(documentURL));
			indexstring = indexstring.replace("value=\"userdef\"",
					"value=\"userdef\" checked=\"checked\"");
		} else {
			indexstring = indexstring.replace("uploadURL", "url");
		}

		// set radio buttons for Mondial or hamlet document
		if (documentURL.equals(mondialURL)) {
			indexstring = indexstring.replace("checkedMondial=\"true\"",
					"checked=\"checked\"");
			indexstring = indexstring.replace("checkedHamlet=\"true\"", "");
		}
		if (documentURL.equals(hamletURL)) {
			indexstring = indexstring.replace("checkedHamlet=\"true\"",
					"checked=\"checked\"");
			indexstring = indexstring.replace("checkedMondial=\"true\"", "");
		}
		return indexstring;
	}

	/**
	 * create document header using the given title
	 * 
	 * @param title
	 * @return documentHeader
	 */
	private String createDocumentHeader(String title) {
		final String DOCTYPEXHTML = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\">\n";
		return DOCTYPEXHTML + "<HTML>\n<HEAD><TITLE>" + title
				+ "</TITLE></HEAD>\n" + " <BODY>\n";
	}

	/**
	 * create static document footer
	 * 
	 * @return documentfooter
	 */
	private String createDocumentFooter() {
		return "</BODY></HTML>\n";
	}

	/**
	 * escape the text for an HTML page
	 * 
	 * @param text
	 * @return escapedText
	 */
	private static String escapeHtml(String text) {
		// Null input gives null output.
		if (text == null) {
			return null;
		}
		// The ampersand is replaced first so that the entities added afterwards are not escaped
		// again, e.g. "<a>" becomes "&lt;a&gt;" and not "&amp;lt;a&amp;gt;".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}
} // XQueryDemo
