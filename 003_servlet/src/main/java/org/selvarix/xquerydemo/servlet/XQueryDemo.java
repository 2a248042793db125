/*
 * Serves an HTML form page built from an index.html template in the web root, and runs the XQuery
 * or XSLT text that the form posts against a chosen XML document using Saxon. doPost resets the
 * per-request state, then for the two "send" actions calls process, which picks the source
 * document and sends the text down either the XSLT or the XQuery path. Each path either writes the
 * raw result or wraps an escaped copy in the template page and closes it with a footer. The
 * instance fields documentURL, ashtml and userdefined carry request state from process into the
 * result writers and createIndexHtml. doGet and doPost are synchronized on the servlet instance,
 * so only one request at a time uses those fields.
 */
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
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.query.DynamicQueryContext;
import net.sf.saxon.query.QueryResult;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.query.XQueryExpression;
import net.sf.saxon.trans.XPathException;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class XQueryDemo extends HttpServlet {
	// Logging
	private static Logger logger			= Logger.getLogger(XQueryDemo.class);
	
	//	namespaces
	static final String baseURI = "http://xmldemo.example/mondial/10/meta#";
	/**
	 * Not final: the constructor switches it to the local file URI when the local copy exists, and
	 * because it is static every instance then sees the switched value.
	 */
	static String mondialURI = "http://xmldemo.example/Mondial/mondial.xml";
	static final String mondialDirPath = "/home/demo/Mondial/Mondial-III/mondial.xml";
	static final String mondialFileURI = "file:/home/demo/Mondial/Mondial-III/mondial.xml";
	
	/**
	 * Substituted for quoted "hamlet.xml" in queries and for the hamletURL marker in the template.
	 */
	static final String hamletURI = "http://xmldemo.example/Teaching/SSD-SS04/xmlplayground/Shakespeare/hamlet.xml";

	/**
	 * Resolved against the web root's real path in createIndexHtml.
	 */
	private String indexhtmlfile = "index.html";
	
	private static final long serialVersionUID = 1L;
	
	private String documentURL;
	/**
	 * True only for the "send Result as HTML" action; it selects the raw-output branch in both
	 * processing paths.
	 */
	private Boolean ashtml = false;
	/**
	 * Set by process when the user chose their own document, so that createIndexHtml pre-fills and
	 * checks the matching form field.
	 */
	private boolean userdefined = 			false;
	private static boolean mondialIsHere =	false;
	
    public XQueryDemo() {
        // prefer a local copy of the Mondial document if one exists
        mondialIsHere =		new File(mondialDirPath).exists();
        if (mondialIsHere) mondialURI =	mondialFileURI;
    }

	@Override
	protected synchronized void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// log4j is configured again on every request from WEB-INF/log4j.properties under the web
		// root.
		PropertyConfigurator.configure(getServletContext().getRealPath("/") + "WEB-INF" + File.separatorChar + "log4j.properties");
        // These resets stop one request's source, HTML flag and user-defined choice from leaking
        // into the page rendered for the next request.
        documentURL = mondialURI;
        logger.info("doPost: use mondial source: " + mondialURI);
		userdefined = false;
		ashtml = false;
		logger.info("XQuery Demo doPost received a request ...");
		try {
			// Must run before the first getParameter call, or the parameters are not decoded as
			// UTF-8.
			req.setCharacterEncoding("UTF-8");
			String action = req.getParameter("action");
			logger.debug("action parameter: " + action);
			resp.setContentType("text/html");
			resp.setCharacterEncoding("UTF-8");				//for output!
			PrintWriter out = resp.getWriter();
		
			// Setting action to "default" makes the following check skip processing. Any action
			// other than null, "reset" or the two send labels produces an empty body.
			if ((action == null) || (action.equals("reset"))) {
				action = "default";
				out.println(createIndexHtml("XQuery and XSLT Demo", "", true));
			}
			
			if ((action.equals("send")) || (action.equals("send Result as HTML"))) {
				if (action.equals("send Result as HTML"))
					ashtml = true;
				process(req,out);
			}

		} catch (IOException ie) {
			// An IOException is only logged, so the client may receive a partly written page.
			logger.error("An IOException occured: ", ie);
		} catch (Throwable t) {
			logger.error(t.getMessage(), t);
			throw new ServletException(t);
		}
	}
	
	@Override
	protected synchronized void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		PropertyConfigurator.configure(getServletContext().getRealPath("/") + "WEB-INF" + File.separatorChar + "log4j.properties");
        documentURL = mondialURI;
        logger.info("doGet: use mondial source: " + mondialURI);
		userdefined = false;
		ashtml = false;
		logger.info("XQuery demo doGet received a request ...");
		try {
			String action = req.getParameter("action");
			logger.debug("action parameter: " + action);
			resp.setContentType("text/html");
			resp.setCharacterEncoding("UTF-8");
			PrintWriter out = resp.getWriter();
			// A GET only ever renders the empty form; a GET that carries any action gets an empty
			// body.
			if (action == null) {
				action = "default";
				out.println(createIndexHtml("XQuery and XSLT Demo", "", true));
			}
			
		} catch (IOException ie) {
			logger.error("An IOException occured: ", ie);
		} catch (Throwable t) {
			logger.error(t.getMessage(), t);
			throw new ServletException(t);
		}
	}
	
	private void process(HttpServletRequest req, PrintWriter out) {
		
		String querytext = req.getParameter("query-text");
		if (querytext == null) querytext = "";
		// The "context" radio value is normally the document URL itself; "userdef" means the URL
		// comes from the free-text field instead.
		documentURL = req.getParameter("context"); 
		
		if (documentURL.equals("userdef")) {
			documentURL = req.getParameter("context-userdefined");
			userdefined = true;
		} else 
			userdefined = false; 

		// This is a plain substring test, so any text that mentions the XSLT namespace URI, even
		// inside a comment, is run as a stylesheet.
		if (querytext.contains("http://www.w3.org/1999/XSL/Transform")) {
			processXSLT(req,out,querytext);			
		} else 
			processXQuery(req,out,querytext);						
	}

	@SuppressWarnings("boxing")
	private void processXQuery(HttpServletRequest req, PrintWriter out, String querytext) {
		
		int resultcount = 0;
		StringBuffer htmlcontent = new StringBuffer();
		logger.info("Query received: " + querytext);
		
		// A fresh Configuration is created per query. The chosen document is parsed once and set
		// as the context item, so a query such as //country runs against it without calling doc().
		Configuration config = new Configuration();
		try {	
			DynamicQueryContext dynamicContext = new DynamicQueryContext(config);
			DocumentInfo docInfo = config.buildDocument(new StreamSource(documentURL));
		    dynamicContext.setContextItem(docInfo);

			StaticQueryContext staticContext = new StaticQueryContext(config); 

			// This lets users write doc("mondial.xml"). The replace then swaps every occurrence of
			// mondial.xml in the text, not only the quoted one.
			if (querytext.contains("\"mondial.xml\"") || querytext.contains("'mondial.xml'")) { 
				querytext = querytext.replace("mondial.xml", mondialURI);
			}
			// change hamlet
			if (querytext.contains("\"hamlet.xml\"") || querytext.contains("'hamlet.xml'")) { 
				querytext = querytext.replace("hamlet.xml", hamletURI);
			}

			System.out.println(querytext);
		    // The compiled text has each & doubled as &amp;, whereas the query echoed back in the
		    // page and on stdout keeps the bare &.
		    XQueryExpression exp = staticContext.compileQuery(querytext.replace("&", "&amp;"));
		    List<Object> sxresults = exp.evaluate(dynamicContext); 	// evaluate the expression

			
			// The raw-HTML branch needs exactly one result that is a node whose local name is
			// "html" in any letter case. Otherwise the results go into a table with a note
			// explaining why.
			if (ashtml && sxresults.size() == 1 && sxresults.get(0) instanceof NodeInfo &&
					((NodeInfo) sxresults.get(0)).getLocalPart().toLowerCase().equals("html")) {
				// return html as html
				htmlcontent.append(getXMLResult((NodeInfo) sxresults.get(0)));
			} else {
				// return values and/xml fragments in a table
				htmlcontent.append(createIndexHtml("XQuery Results", querytext,false));
				// The count is unknown until the loop ends, so a placeholder is written here and
				// replaced just before output.
				htmlcontent.append("<h3>Results: $results-QQQ</h3>");
				if (ashtml)
					htmlcontent.append("(the result contains more than one node or is not an html element)");

				htmlcontent.append("<table border=\"0\">");

				// resultcount starts at 1 inside the loop, so the 1st, 3rd, 5th result rows get
				// the yellow background.
				for (Object sxresult : sxresults) {
					resultcount++;	
					if (sxresult instanceof NodeInfo) {
						try {
							String xmlResult = getXMLResult((NodeInfo)sxresult);
						
							if ( (resultcount % 2) == 0)
								htmlcontent.append("<tr><td><pre>");
							else	
								htmlcontent.append("<tr><td bgcolor=\"#FFFF99\"><pre>");
							// Escaping the angle brackets makes the serialized markup show as text
							// inside the pre block instead of being rendered.
							xmlResult = xmlResult.replaceAll("<", "&lt;");
							xmlResult = xmlResult.replaceAll(">", "&gt;");
							htmlcontent.append(xmlResult);
								
							htmlcontent.append("</pre></td></tr>");
						} catch (Exception e) { htmlcontent.append("<p>" + escapeHtml(e.toString()) + "</p>"); }
					} else {
						if ( (resultcount % 2) == 0)
							htmlcontent.append("<tr><td>");
						else
							htmlcontent.append("<tr><td bgcolor=\"#FFFF99\">");
						String ss = sxresult.toString();
						// An empty atomic value still gets a non-breaking space so its table row
						// keeps its height.
						if ("".equals(ss)) htmlcontent.append("&nbsp;"); 
						else htmlcontent.append(escapeHtml(ss));
						htmlcontent.append("</td></tr>");	
					}
				}
				htmlcontent.append("</table>");
			}
		} catch (XPathException e) {
			// Compile and evaluation errors go into htmlcontent, so they appear in place of the
			// results. Other exceptions are written straight to out, ahead of the buffered page.
			htmlcontent.append("<h1>ERROR</h1><p>" + escapeHtml(e.toString()) + "</p>");
	    	logger.error("Error: " + e.toString());
	    	e.printStackTrace();
		}
	    catch (Exception e) {
	    	out.println("<h1>ERROR</h1><p>" + escapeHtml(e.toString()) + "</p>");
	    	logger.error("Error: " + e.toString());
	    	e.printStackTrace();
	    }

		htmlcontent.append(createDocumentFooter());
		// For example, with three results "Results: $results-QQQ" becomes "Results: 3". After an
		// error the count reflects only the rows produced before it.
		String htmlresult = htmlcontent.toString().replace("$results-QQQ", Integer.toString(resultcount));
		out.println(htmlresult);
	}

	private void processXSLT(HttpServletRequest req, PrintWriter out, String querytext) {
		logger.info("XSLT stylesheet received: " + querytext);
		// The Saxon factory is created directly. The system property set next affects only later
		// TransformerFactory.newInstance lookups in the JVM, not tFactory.
		TransformerFactory tFactory =       new TransformerFactoryImpl();
		System.setProperty("javax.xml.transform.TransformerFactory",
		                      "net.sf.saxon.TransformerFactoryImpl");
		try{		
	        StringReader sr = new StringReader(querytext);
	        
	        // Create transformer for the mapping 
	        Transformer transformer = tFactory.newTransformer(new StreamSource(sr)); 
	        // In HTML mode the stylesheet output streams straight into the response with no
	        // template around it.
	        if (ashtml) {
				transformer.transform(new StreamSource(documentURL), new StreamResult(out));
	        } else {
		        // add some html stuff
	        	out.append(createIndexHtml("XSLT Result", querytext,false));
				out.append("<h3>Result</h3>");
				out.append("<table border=\"0\">");
	        	out.append("<tr><td><pre>");
	        	StringWriter writer = new StringWriter();
				transformer.transform(new StreamSource(documentURL), new StreamResult(writer));
				String xmlResult = writer.toString();
				xmlResult = xmlResult.replaceAll("<", "&lt;");
				xmlResult = xmlResult.replaceAll(">", "&gt;");
				out.append(xmlResult);	
				out.append("</pre></td></tr>");

				out.append("</table>");
	        }
		}
		catch (TransformerException e) {
			out.append("<h1>ERROR</h1><p>" + escapeHtml(e.toString()) + "</p>");
	    	logger.error("Error: " + e.toString());
		}
	    catch (Exception e) {
	    	out.println("<h1>ERROR</h1><p>" + escapeHtml(e.toString()) + "</p>");
	    	logger.error("Error: " + e.toString());
	    }
	    // The footer is appended on every path, including after raw HTML output and after errors.
	    out.append(createDocumentFooter());
	}
	
	/**
	 * Serializes one node as indented XML without a declaration, writing UTF-8 bytes into memory
	 * and decoding them back into a String.
	 */
	private String getXMLResult(NodeInfo ni) throws XPathException {		
		Properties outputProp = new Properties();
		outputProp.setProperty(OutputKeys.INDENT, "yes");
		outputProp.setProperty(OutputKeys.METHOD, "xml");
		outputProp.setProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		OutputStreamWriter outWriter = new OutputStreamWriter(bout, StandardCharsets.UTF_8);
		QueryResult.serialize(ni, new StreamResult(outWriter), outputProp);

		return new String(bout.toByteArray(), StandardCharsets.UTF_8);
	}
	
	private String createIndexHtml(String header, String query,Boolean iffooter) {
		StringBuffer indexhtml = new StringBuffer();
		// readLine drops the line breaks, so the template lines are joined with no separators.
		String indexhtmlfilename = getServletContext().getRealPath("/") + indexhtmlfile;
		try {
			File inputfile = new File(indexhtmlfilename);
			FileReader fr= new FileReader(inputfile);
			BufferedReader br= new BufferedReader (fr);
			String buffer;
			while ((buffer=br.readLine()) != null) {
				indexhtml.append(buffer);
			}
			br.close();
		} catch (Exception e) {
			// If the template cannot be read, a small error page stands in, and the marker
			// replacements below still run over it.
			indexhtml =  new StringBuffer(createDocumentHeader("Error") + "<p>" + e.toString() + "</p>" + createDocumentFooter());
		}
		String indexstring  = indexhtml.toString();
		// The template uses literal marker strings: its default title, "xquery definition" for the
		// query box, and mondialURL and hamletURL for the document links.
		indexstring = indexstring.replace("XQuery and XSLT Demo", header);
		indexstring = indexstring.replace("xquery definition", escapeHtml(query));
		indexstring = indexstring.replace("mondialURL", mondialURI);
		indexstring = indexstring.replace("hamletURL", hamletURI);
		// Without the closing BODY and HTML tags the caller can append results after the page and
		// close it later with createDocumentFooter.
		if (!iffooter) {
			indexstring = indexstring.replace("</BODY>","");
			indexstring = indexstring.replace("</HTML>","");
		}
		
		if (userdefined) {
			indexstring=indexstring.replace("uploadURL", escapeHtml(documentURL));
			indexstring=indexstring.replace("value=\"userdef\"", "value=\"userdef\" checked=\"checked\"");
		}
		// A marker in the template becomes checked="checked" on the radio button for the current
		// source. For example, when documentURL equals mondialURI, the Mondial button is
		// pre-selected and the Hamlet marker is removed.
		if (documentURL.equals(mondialURI)) {
			indexstring=indexstring.replace("checkedMondial", "checked=\"checked\"");
			indexstring=indexstring.replace("checkedHamlet", "");
		}
		if (documentURL.equals(hamletURI)) {
			indexstring=indexstring.replace("checkedHamlet=\"true\"", "checked=\"checked\"");
			indexstring=indexstring.replace("checkedMondial=\"true\"", "");
		}
		return indexstring;
	}

	/**
	 * Used only for the fallback page when the template cannot be read.
	 */
	private String createDocumentHeader(String title) {
		return "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\">\n" +
			   "<HTML>\n" + 
			   "<HEAD><TITLE>" + title + "</TITLE></HEAD>\n" + 
			   " <BODY>\n";
	}

	private String createDocumentFooter() {
		return "</BODY></HTML>\n"; 
	}

	/**
	 * & is replaced first so that the entities added by the later replacements are not escaped
	 * again; for example "a<b" becomes "a&lt;b", not "a&amp;lt;b". A null input is returned as
	 * null.
	 */
	private static String escapeHtml(String text) {
		if (text == null) return null;
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}
	
}
