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
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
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

/**
 * An XQuery and XSLT demo Servlet, based on the Saxon library
 * 
 * Query results are returned as XML, as an HTML document produced by the
 * query itself, or embedded in a HTML table on the index page.
 * 
 */
public class XQueryDemo extends HttpServlet {

	// TODO: set to your local paths; local copies are used instead of the
	// remote URLs when they exist
    static String mondialURL = "http://www.xmldemo.example/Mondial/mondial.xml";  
    final static String mondialDirPath = "/home/demouser/Mondial/Mondial-III/mondial.xml";
    final static String mondialFileURL = "file:/home/demouser/Mondial/Mondial-III/mondial.xml";
    final static String hamletDirPath = "/home/demouser/teaching/ssd/Shakespeare/hamlet.xml";
    final static String hamletFileURL = "file:/home/demouser/teaching/ssd/Shakespeare/hamlet.xml";
    
	static String hamletURL = "http://www.xmldemo.example/"+
		"Teaching/SSD-SS04/xmlplayground/Shakespeare/hamlet.xml";
	private String indexhtmlfile = "index.html";
    private static final long serialVersionUID = 1L;

	private String documentURL;
	private String output = "page"; // the default output_method
	private boolean userdefined = false;
	private static boolean mondialIsHere = false;
	private static boolean hamletIsHere = false;


	// Default constructor
	public XQueryDemo() {
		// Local copies replace the remote URLs in static fields, so the change applies to every
		// instance.
		mondialIsHere = new File(mondialDirPath).exists();
		if(mondialIsHere) {
			mondialURL = mondialFileURL;
		}
		hamletIsHere = new File(hamletDirPath).exists();
		if(hamletIsHere) {
			hamletURL = hamletFileURL;
		}
	}

    /**
     * Gather all parameters from the form and responds to a browsers <b>POST</b> request with the index page
     * or the result of the submitted XQuery query or XSLT stylesheet.
     * <p>
     * @param req contains all necessary information of the POST request
     * @param resp the response; the generated document is written to its PrintWriter
     */
    protected synchronized void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Request state lives in instance fields, so each handler resets them first. synchronized
		// keeps concurrent requests from interleaving on those fields.
		documentURL = mondialURL;
		System.out.println("doPost: use mondial source: "+mondialURL);
		userdefined = false;
		output = "page";
    	System.out.println("XQuery Demo doPost received a request ...");
    	try {
    		req.setCharacterEncoding("UTF-8");
    		String action = req.getParameter("action");
    		System.out.println("action parameter: "+ action);
    		resp.setContentType("text/html");
			resp.setCharacterEncoding("UTF-8");
    		PrintWriter out = resp.getWriter();
    		// A missing action or "reset" shows the index page. "default" matches none of the
    		// branches below, so nothing else is written.
    		if (action == null || action.equals("reset")) {
    			action = "default";
    			out.println(createIndexHtml("XQuery and XSLT Demo","",true));
    		}
    		// The action values are the submit button labels from the form.
    		if(action.equals("send")||action.equals("send Result as HTML")) {
    			if(action.equals("send Result as HTML")) {
    				output = "html";
    			}
      			process(req,out);
    		} 
    		if(action.equals("query")) {
    			documentURL = mondialURL;
    			output = "xml";
      			process(req,out);
    		} 
    	} catch(IOException ie) {
	    // An IOException is only logged, so the client may receive a partial response.
	    System.out.println("An IOException occured: "+ie);	
	} catch (Throwable t) {
	    System.out.println(t.getMessage()+t);
	    throw new ServletException(t);
	}
    }

    /**
     * Gather all parameters from the form and responds to a browsers <b>GET</b> request with the index page
     * or the XML result of the submitted query.
     * <p>
     * @param req contains all necessary information of the GET request
     * @param resp the response; the generated document is written to its PrintWriter
     */
    protected synchronized void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		System.out.println("doGet: use mondial source: "+mondialURL);
		documentURL = mondialURL;
		userdefined = false;
		output = "xml";
    	System.out.println("XQuery demo doGet received a request ...");
    	try {
    		String action = req.getParameter("action");
    		System.out.println("action parameter: "+ action);
    		resp.setContentType("text/html");
			resp.setCharacterEncoding("UTF-8");
    		PrintWriter out = resp.getWriter();
    		if (action == null) {
    			action = "default";
    			out.println(createIndexHtml("XQuery and XSLT Demo","",true));
    		} else {
    			if(action.equals("query")) {
    				output = "xml";
    				process(req,out);
    			} 
    		}
    	} catch(IOException ie) {
			System.out.println("An IOException occured: "+ie);	
		} catch (Throwable t) {
	    	System.out.println(t.getMessage()+t);
	    	throw new ServletException(t);
		}
    }

    /** 
     * determines the context document and passes the request text on
     * as an XSLT stylesheet or as an XQuery query
     * 
     */
    private void process(HttpServletRequest req, PrintWriter out) {
		// A missing query text is treated as an empty query.
		String querytext = req.getParameter("query-text");
		if(querytext == null) {
			querytext = "";
		}
		String reqURL = req.getParameter("context");
		if(reqURL == null) {
			documentURL = mondialURL;
		} else {
			documentURL = reqURL;
		}
		// The form value "userdef" means the document URL comes from the free-text field. The
		// userdefined flag then makes createIndexHtml pre-select that option and refill the URL.
		if(documentURL.equals("userdef")) {
    		documentURL = req.getParameter("context-userdefined");
    		userdefined = true;
		} else {
    		userdefined = false;
    	}
    	// Any text containing the XSLT namespace URI is treated as a stylesheet, even if the URI
    	// appears only in a comment or a string.
    	if(querytext.contains("http://www.w3.org/1999/XSL/Transform")){
   			processXSLT(req,out,querytext);
    	} else {
   			processXQuery(req,out,querytext);
    	}
	}
	
    /** 
     * process valid XQuery queries using the Saxon XQuery processor
     *
     */
    private void processXQuery(HttpServletRequest req, PrintWriter out, String querytext) {
		int resultcount = 0;
		StringBuffer toReturn = new StringBuffer();
		System.out.println("Query received: "+querytext);
    	Configuration config = new Configuration();
    	XQueryExpression exp;
    	try {
    		// parse the context document and create a root document node		
    		DynamicQueryContext dynamicContext = new DynamicQueryContext(config);
    		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		System.out.println(sdf.format(new Date())); 
    		// The whole context document is parsed on every request; the two timestamps bracket
    		// that parse.
    		TreeInfo tree = config.buildDocumentTree(new StreamSource(documentURL));
		System.out.println(sdf.format(new Date())); 

    		dynamicContext.setContextItem(tree.getRootNode());
    		
    		StaticQueryContext staticContext = config.newStaticQueryContext();    		
    		// parse the query
    		if(querytext.contains("\"mondial.xml\"")||querytext.contains("'mondial.xml'")){
    			// Once a quoted "mondial.xml" is present, every occurrence of that text is
    			// rewritten to mondialURL, including unquoted ones. The same applies to hamlet.xml
    			// below.
    			querytext = querytext.replace("mondial.xml",mondialURL);
    		}
    		if(querytext.contains("\"hamlet.xml\"")||querytext.contains("'hamlet.xml'")){
    			querytext = querytext.replace("hamlet.xml",hamletURL);
    		}
    		System.out.println(querytext);
    		exp = staticContext.compileQuery(querytext.replace("&","&amp;"));

    		// evaluate and print results
    		List<Object> sxresults = exp.evaluate(dynamicContext);
    		// HTML output is used only when the query yields exactly one node whose local name is
    		// html, in any case. Otherwise an html request falls through to the table page, with a
    		// note explaining why.
    		if("html".equals(output) && sxresults.size() == 1 && sxresults.get(0) instanceof NodeInfo && ((NodeInfo) sxresults.get(0)).getLocalPart().toLowerCase().equals("html")) {
        		toReturn.append(getXMLResult((NodeInfo) sxresults.get(0)));
			} else if("xml".equals(output)){
				toReturn.append("<result>");
    			for(Object sxresult : sxresults) {
    				if(sxresult instanceof NodeInfo) {
        				toReturn.append(getXMLResult((NodeInfo)sxresult));
    				} else {
			        	toReturn.append(sxresult.toString());			        	
			        	toReturn.append(" ");
    				}
    			}
				toReturn.append("</result>");
    		} else {
	    		toReturn.append(createIndexHtml("XQuery Results",querytext,false));
    			toReturn.append("<h3>Results: $results-QQQ</h3>");
				if("html".equals(output)){
					toReturn.append("(the result contains more than one node or is not an html element)");
				}
				toReturn.append("<table border=\"0\">");
    			for(Object sxresult : sxresults) {
			    	resultcount++;
    				if(sxresult instanceof NodeInfo) {
				    	try {
				    		String xmlResult = getXMLResult((NodeInfo)sxresult);
				    		// resultcount is incremented before this test, so the 1st, 3rd, … rows
				    		// get the yellow background.
				    		if(resultcount%2==0) {
				    			toReturn.append("<tr><td><pre>");
				    		} else {
				    			toReturn.append("<tr><td bgcolor=\"#FFFF99\"><pre>");
				    		}
				    		// Angle brackets are escaped so that the serialized XML shows as text
				    		// inside the pre block.
				    		xmlResult = xmlResult.replaceAll("<","&lt;");	
				    		xmlResult = xmlResult.replaceAll(">","&gt;");
				    		toReturn.append(xmlResult);
				    		toReturn.append("</pre></td></tr>");
				    	} catch (Exception e) {
				    		toReturn.append("<p>"+escapeHtml(e.toString())+"</p>");
				    	}
    				} else {
			    		if(resultcount%2==0) {
			    			toReturn.append("<tr><td>");
			    		} else {
			    			toReturn.append("<tr><td bgcolor=\"#FFFF99\">");
			    		}
			    		String ss = sxresult.toString(); 
			    		// An empty atomic value becomes a non-breaking space, so its table cell is
			    		// still rendered.
			    		if("".equals(ss)) {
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
			toReturn.append("<h1>ERROR</h1><p>"+escapeHtml(e.toString())+"</p>");
		    System.out.println("Error: "+e.toString());
		    e.printStackTrace();
    	} catch (Exception e) {
			// Errors other than XPathException are written straight to the response, ahead of
			// whatever has been collected in toReturn.
			out.println("<h1>ERROR</h1><p>"+escapeHtml(e.toString())+"</p>");
		    System.out.println("Error: "+e.toString());
		    e.printStackTrace();
		}
		// Only the page mode gets a footer, because it is the only mode built on the index page
		// with its closing tags removed.
		if("page".equals(output)) {
			toReturn.append(createDocumentFooter());
		}
		// The count is only known after the loop, so the heading is written with the $results-QQQ
		// placeholder and filled in here; three results give "Results: 3". Every other output mode
		// leaves resultcount at 0, and no placeholder appears in them.
		String htmlresult = toReturn.toString().replace("$results-QQQ",Integer.toString(resultcount));
		out.println(htmlresult);
	}
	
	/**
	 *  process XSLT stylesheets using the build-in Saxon-Transformer
	 */
	private void processXSLT(HttpServletRequest req, PrintWriter out, String querytext) {
		System.out.println("XSLT stylesheet received: "+querytext);
		TransformerFactory tFactory = new TransformerFactoryImpl();
		// The factory above is constructed directly, so this property only affects later JAXP
		// factory lookups in this JVM.
		System.setProperty("javax.xml.transform.TransformerFactory","net.sf.saxon.TransformerFactoryImpl");
		try {
			StringReader reader = new StringReader(querytext);
			Transformer transformer = tFactory.newTransformer(new StreamSource(reader));
			if("html".equals(output)) {
				// In html mode the transformation output goes straight to the response, with no
				// page wrapper or footer.
				transformer.transform(new StreamSource(documentURL), new StreamResult(out));
			} else {
	    		out.append(createIndexHtml("XSLT Result",querytext,false));
    			out.append("<h3>Result</h3>");
				out.append("<table border=\"0\">");
				out.append("<tr><td><pre>");
				StringWriter writer = new StringWriter();
				transformer.transform(new StreamSource(documentURL), new StreamResult(writer));
	    		String xmlResult = writer.toString();
	    		xmlResult = xmlResult.replaceAll("<","&lt;");	
	    		xmlResult = xmlResult.replaceAll(">","&gt;");
	    		out.append(xmlResult);
	    		out.append("</pre></td></tr>");
				out.append("</table>");
			}
    	} catch (TransformerException e) {
			out.append("<h1>ERROR</h1><p>"+escapeHtml(e.toString())+"</p>");
		    System.out.println("Error: "+e.toString());
		} catch (Exception e) {
			out.println("<h1>ERROR</h1><p>"+escapeHtml(e.toString())+"</p>");
		    System.out.println("Error: "+e.toString());
		}
		if("page".equals(output)) {
			out.append(createDocumentFooter());
		}
	}


    /**
     * generate string representation for a single input node
     *
     */
    private String getXMLResult(NodeInfo ni) throws XPathException {
		Properties outputProp = new Properties();
		outputProp.setProperty("indent","yes");
		outputProp.setProperty("method","xml");
		outputProp.setProperty("omit-xml-declaration","yes");
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		OutputStreamWriter outWriter = new OutputStreamWriter(bout, StandardCharsets.UTF_8);        		
        QueryResult.serialize(ni, new StreamResult(outWriter), outputProp);
		return new String(bout.toByteArray(), StandardCharsets.UTF_8);
	}
	
	/**
	* reads in the file named by the class variable indexhtmlfile and replaces its placeholders with
	* request specific values. Returns a string.
	*/
	private String createIndexHtml(String header, String query, Boolean iffooter ) {
	StringBuffer indexhtml = new StringBuffer();
		// reading in HTML code from a file
		String indexhtmlfilename = getServletContext().getRealPath("/")+indexhtmlfile;
		try {
			File inputfile = new File(indexhtmlfilename);
			FileReader fr = new FileReader(inputfile);
			BufferedReader br = new BufferedReader(fr);
			String buffer;
			// readLine strips line breaks, so the file's lines are joined with no separator.
			while ((buffer = br.readLine())!= null) {
				indexhtml.append(buffer);
			}
			br.close();
		} catch (Exception e) {
			// On a read failure a minimal error page is used instead, and the replacements below
			// still run on it.
			indexhtml = new StringBuffer(createDocumentHeader("Error")+"<p>"+e.toString()+"</p>"+createDocumentFooter());
		}
		String indexstring = indexhtml.toString();		
		// request specific replacements
		indexstring = indexstring.replace("XQuery and XSLT Demo",header);		
		// On the index page query is "", so the placeholder is cleared.
		indexstring = indexstring.replace("xquery definition",escapeHtml(query)); // when query != "" && iffooter == false
		indexstring = indexstring.replace("mondialURL",mondialURL);		
		indexstring = indexstring.replace("hamletURL",hamletURL);		
		if(!iffooter) {
			// this HTML footer will be append to generated results
			indexstring = indexstring.replace("</BODY>","");		
			indexstring = indexstring.replace("</HTML>","");		
		}
		// replace upload URL options
		if(userdefined) {
			indexstring = indexstring.replace("uploadURL",escapeHtml(documentURL));
			indexstring = indexstring.replace("value=\"userdef\"","value=\"userdef\" checked=\"checked\"");
		} else {
			indexstring = indexstring.replace("uploadURL","url");
		}
		// replace checked for mondialURL
		if(documentURL.equals(mondialURL)) {
			indexstring = indexstring.replace("checkedMondial=\"true\"","checked=\"checked\"");
			indexstring = indexstring.replace("checkedHamlet=\"true\"","");
		}
		// replace checked for hamletURL
		if(documentURL.equals(hamletURL)) {
			indexstring = indexstring.replace("checkedHamlet=\"true\"","checked=\"checked\"");
			indexstring = indexstring.replace("checkedMondial=\"true\"","");
		}
		return indexstring;
	}
	
	/**
     * creates a header for the document
     */
    private String createDocumentHeader(String title) {
		return "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\">\n"+
			 "<HTML>\n"+
			 "<HEAD><TITLE>"+title+"</TITLE></HEAD>\n"+
			 " <BODY>\n";
	}
	
    /**
     * creates a footer for the document
     */
    private String createDocumentFooter() {
		return "</BODY></HTML>\n";
	}

	/**
	 * The ampersand is replaced first, so the entities added by the later replacements are not
	 * escaped again. Null input returns null.
	 */
	private static String escapeHtml(String text) {
		if(text == null) return null;
		return text.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;")
				.replace("\"","&quot;").replace("'","&#39;");
	}
	
}
