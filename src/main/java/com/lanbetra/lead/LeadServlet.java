package com.lanbetra.lead;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *
 * This servlet redirects or forwards to a target URL and can log each hit.
 *
 */
public class LeadServlet extends HttpServlet
	{

	/**
	 * Guards access to the locks table
	 */
	private static Object forLock=new Object();

	/**
	 * All locks to files that are currently written to go in here
	 */
	private static Hashtable locks;

	private static final int HOW_LONG = 6;

	private static final int MAX_BUF=100;

	private static final String VERSION="LeadServlet ver. 1.6";

	private static final String CPR="(c) Acme Software mailto:info@vendor.example ";

	/**
	 * Parameter that names the log file
	 */
	private static final String LOG="log";

	private static final String DEFURL="http://www.vendor.example";

	private static final String DEFLOG="lead.txt";

	private static final String TARGET="target";

	private static final String ORIGINAL="originalUrl";

	private static String NEWLINE="\n";

	private static String separator;

	private static final String DELIMETER="\t";

	private static int count=0;


	private ServletContext context;
	/**
	 * Set up resources that the servlet will use
	 * @param config servlet's configuration information
	 */
	public void init(ServletConfig config) throws ServletException
		{
		super.init(config);
		locks=new Hashtable();
		NEWLINE=System.getProperty("line.separator");
		separator=System.getProperty("file.separator");
		this.context=config.getServletContext();
		System.out.println(CPR+VERSION);
		}

	/**
	 * Respond to a posted request
	 */

	public void doPost(HttpServletRequest request, 
						HttpServletResponse response)
						throws ServletException, IOException
		{
        // Only declared lengths over 12288 bytes are refused; an unknown length (-1) is passed on.
        if (request.getContentLength() > 12*1024) 
			{     
			response.setContentType("text/html");      
			ServletOutputStream out=response.getOutputStream();  
			out.println("<html><head><title>Too big</title></head>");
			out.println("<body><h1>Error - content length &gt;12k not ");
			out.println("</h1></body></html>");
			}  
		else				
			doGet(request, response);
		}

	/**
	 * Respond to a get request
	 */

	public void doGet(HttpServletRequest request, HttpServletResponse response)
											throws ServletException, IOException
		{
		String log=null;
		String qs=null;
		String target=null;

		// The init parameter wins; otherwise the whole decoded query string is the target, and an
		// empty one falls back to DEFURL.
		if((target=getInitParameter(TARGET))==null)
			{
			if ((qs=request.getQueryString())==null) qs="";
			if (qs.length()==0) 
				target=DEFURL;
			else
				target=decode(qs);
			}

		if ((log=getInitParameter(LOG))!=null) writeLog(request,target,log);
		// Any case of "http" or "https" is redirected; everything else is forwarded inside this
		// web application.
		if(!target.toUpperCase().startsWith("HTTP"))
			{
			RequestDispatcher dispatcher=context.getRequestDispatcher(target);
			// a query string may not reach what the container keeps from clients
			String path=decode(target).toUpperCase();
			// qs is non-null only when the target came from the query string, so an init-parameter
			// target may still forward into WEB-INF or META-INF. The path is decoded once more and
			// upper-cased, so escaped or lower-case spellings are caught too.
			if (dispatcher==null || qs!=null && (path.indexOf("/WEB-INF")>=0 || path.indexOf("/META-INF")>=0))
				{
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
				}
			request.setAttribute(ORIGINAL,target);
			dispatcher.forward(request, response);
			}
		else
			response.sendRedirect(response.encodeRedirectURL(target));
		}

	/**
	 *	Appends a line describing the hit to the log file, making sure no other
	 *  thread will be writing to it at the same time
	 */

	private void writeLog(HttpServletRequest req,String target,String filename)
		{
		String remoteAddr=req.getRemoteAddr();
		String timeOfTheHit=""+new Date();

		String protocol=req.getProtocol();
		String userAgent=req.getHeader("User-Agent");
		String referer=req.getHeader("Referer");
		String char_sets=req.getHeader("Accept-Charset");
		String enc=req.getHeader("Accept-Encoding");
		String lang=req.getHeader("Accept-Language");


		// Missing values become "-" so every line keeps the same nine tab-separated fields.
		if (remoteAddr == null) remoteAddr = "-";
		if (protocol == null) protocol = "-";
		if (userAgent == null) userAgent = "-";
		if (referer == null) referer = "-";
		if (char_sets == null) char_sets = "-";
		if (enc== null) enc= "-";
		if (lang == null) lang = "-";

		// keep a decoded target from breaking the log into extra lines
		String safeTarget=target.replace('\r',' ').replace('\n',' ');

		String logLine=timeOfTheHit+DELIMETER+remoteAddr+DELIMETER+
					   safeTarget+DELIMETER+protocol+DELIMETER+userAgent+DELIMETER+
					   referer+DELIMETER+char_sets+DELIMETER+
					   enc+DELIMETER+lang+"\n";
		String toFileName=filename;
		if (filename==null) toFileName=DEFLOG;
		File f=lookupFile(toFileName);
		if (f!=null)
			{
			// A directory as log name gets one file per day inside it, named ddMMyyyy.txt.
			if (f.isDirectory()) toFileName=toFileName+separator+getFileName();
			}
		// Hits on the same file name share one lock, so their lines never interleave.
		synchronized (getLock(toFileName))
			{
				 // A failed write is dropped, so logging never stops the redirect or forward.
				 try
					{
					FileOutputStream fos=new FileOutputStream(
									   lookupFile(toFileName).getPath(), true);
					try
						{
						fos.write(logLine.getBytes());
						}
					finally
						{
						fos.close();
						}
					}
				 catch(IOException e)
					{}
			}
		}

    /**
     * Get servlet info
     */

    public String getServletInfo()
		{
		return "A LeadServlet "+CPR+VERSION;
		}

	/**
	 * Generate current filename
	 */

	private String getFileName()
		{
		SimpleDateFormat sdf=new SimpleDateFormat("ddMMyyyy");
		String date=sdf.format(new Date());
		return date+".txt";
		}

	/**
	 * In a multi threaded environment, given a filename, we will have to
	 * obtain a lock for the file.
	 *
	 * @param filename the name of the file to lock.
	 * @return returns an Object that is associated with the given file,
	 * that can be used to synchronize on.
	 *
	 */

	private Object getLock(String filename)
		{
		Object o=null;
		synchronized(forLock)
			{
			// Entries are only ever added, never removed, so the object read back below is always
			// the one stored for this name.
			if ((o=locks.get(filename))==null) locks.put(filename,new Object());
			}
		if (o==null) o=locks.get(filename);
		return o;
		}

	/**
	 *	Get a parameter following the name inside the query string
	 *
	 *	I assume that we won't get into errors with & and escape characters
	 *
	 *	@param q the query string to look thru
	 *	@param name parameter name to look for
	 */

	private String getFromQuery(String q, String name)
		{
		if (q==null) return "";
		// Matches the first occurrence anywhere, so "b=" also matches inside "ab=". For "a=1&b=2"
		// and "b=" the result is "2".
		int idx=q.indexOf(name);
		if (idx<0) return "";
		String s=q.substring(idx+name.length());
		int a=s.indexOf("&");
		if (a<0) return s;
		return s.substring(0,a);
		}

	/**
	 * Decode string which has % characters in it
	 *
	 * @param in the encoded string that needs to be decoded
	 * @return decoded string
	 */

	private String decode(String in)
		{
		char ch;
		StringBuffer out =new StringBuffer(0);
		char b;

		for (int n = 0; n < in.length(); n++)
			{
			ch = in.charAt(n);
			if      ( ch == '+' )
				out.append( ' ' );
			else if ( ch == '%' )
				{
				int start = n;
				b = 0;
				digits:
				for (int i = 0; i < 2; i++)
					{
					// Two hex digits build one char, high digit first: "%41" gives 4*16+1 = 65,
					// 'A'.
					b <<= 4;
					// Past the end of the string a '%' is fed in, which is not a hex digit, so a
					// truncated escape falls to the default case: "%4" at the end yields '%' then
					// '4'.
					ch = n+1 < in.length() ? in.charAt(++n) : '%';
					switch (ch)

						{
						case '0': case '1': case '2': case '3': case '4':
						case '5': case '6': case '7': case '8': case '9':
							b += ch - '0';
							break;
						case 'A': case 'B': case 'C': case 'D':	case 'E': case 'F':
							b += ch - 'A' + 10;
							break;
						case 'a': case 'b': case 'c': case 'd':	case 'e': case 'f':
							b += ch - 'a' + 10;
							break;
						default:
							// not a hex digit, or the end: keep the '%' and read on after it
							n = start;
							b = '%';
							break digits;
						}
					}
				out.append(b);
				}
			else
				out.append( ch );
			}
		return out.toString();
		}

	/**
	 * Given a file path(or file name), look it up (if filename is a relative
	 * path, look it up inside the web application root)
	 *
	 * @param s String that represents the file name
	 * @return File object from the lookup
	 */

	private File lookupFile(String s)
		{
		File f=new File(s);
		if ( f.isAbsolute() ) return f;
		// If getRealPath returns null, the name resolves against the working directory instead.
		return new File(context.getRealPath("/"),s);
		}

	}
