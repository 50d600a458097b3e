/*
 * Integration tests for LeadServlet. start() builds a temporary web root with logs and WEB-INF
 * folders, then deploys the project's web.xml plus three extra servlets in an embedded Jetty bound
 * to the loopback address, and stop() shuts it down after all tests. Every request goes through
 * hit() and is checked by status, Location header, body text or log file lines. All tests share
 * one server and one web root, so log files keep growing across tests.
 */
package com.lanbetra.lead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the shipped web.xml in an embedded Jetty, with a temporary folder as
 * the web application's root, and sends real HTTP requests to it.
 */
public class LeadServletTest
	{

	/**
	 * As a class rule, the folder exists before start() runs and is removed after stop().
	 */
	@ClassRule
	public static TemporaryFolder root=new TemporaryFolder();

	private static Server server;

	/**
	 * Holds the loopback host and the port Jetty actually bound; hit() prepends it to each path.
	 */
	private static String base;

	/**
	 * Stands at a forwarded path and shows the request attribute originalUrl
	 */
	public static class Show extends HttpServlet
		{
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
			{
			resp.getWriter().print(req.getAttribute("originalUrl"));
			}
		}

	@BeforeClass
	public static void start() throws Exception
		{
		root.newFolder("logs");
		root.newFolder("WEB-INF");
		// The file sits under WEB-INF so a test can check that a forward into WEB-INF answers 404.
		root.newFile("WEB-INF/x.txt");
		WebAppContext webapp=new WebAppContext();
		webapp.setContextPath("/");
		webapp.setResourceBase(root.getRoot().getPath());
		webapp.setDescriptor("src/main/webapp/WEB-INF/web.xml");
		// Parent-first loading lets the webapp use LeadServlet and Show from the test class path.
		webapp.setParentLoaderPriority(true);
		webapp.addServlet(Show.class, "/show");
		// Two more LeadServlet instances: /fixed with a target init parameter, and /daily with log
		// pointing at the logs folder.
		webapp.addServlet(lead("target", "http://fixed.example/x"), "/fixed");
		webapp.addServlet(lead("log", "logs"), "/daily");
		server=new Server();
		// No port is set, so Jetty picks a free one, read back with getLocalPort() after start().
		ServerConnector connector=new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		server.setHandler(webapp);
		server.start();
		base="http://127.0.0.1:"+connector.getLocalPort();
		}

	@AfterClass
	public static void stop() throws Exception
		{
		server.stop();
		}

	private static ServletHolder lead(String name, String value)
		{
		ServletHolder holder=new ServletHolder(LeadServlet.class);
		holder.setInitParameter(name, value);
		return holder;
		}

	private static HttpURLConnection hit(String path, byte[] body) throws IOException
		{
		HttpURLConnection c=(HttpURLConnection)new URL(base+path).openConnection();
		// Redirects are not followed, so the 302 status and its Location header stay visible.
		c.setInstanceFollowRedirects(false);
		c.setRequestProperty("User-Agent", "agent");
		if (body!=null)
			{
			c.setDoOutput(true);
			// Writing a body with doOutput set makes the connection send a POST.
			try (OutputStream out=c.getOutputStream()) { out.write(body); }
			}
		// Forces the request to be sent now, so callers can read headers straight away.
		c.getResponseCode();
		return c;
		}

	private static String text(HttpURLConnection c) throws IOException
		{
		try (InputStream in=c.getInputStream(); Scanner s=new Scanner(in, "UTF-8"))
			{
			// The \A delimiter makes the whole stream one token, and an empty body yields "".
			return s.useDelimiter("\\A").hasNext() ? s.next() : "";
			}
		}

	private static List<String> lines(File f) throws IOException
		{
		return Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
		}

	@Test
	public void redirectsToTheDecodedUrl() throws IOException
		{
		// Mixed-case escapes, a plus sign and %3b must come back as "a b;c".
		HttpURLConnection c=hit("/lead?http%3a%2F%2Fexample.com%2Fshop%3Fq%3Da+b%3bc", null);
		assertEquals(302, c.getResponseCode());
		assertEquals("http://example.com/shop?q=a b;c", c.getHeaderField("Location"));
		}

	@Test
	public void noQueryStringGoesToTheDefault() throws IOException
		{
		assertEquals("http://www.vendor.example", hit("/lead", null).getHeaderField("Location"));
		}

	@Test
	public void pathIsForwardedWithOriginalUrl() throws IOException
		{
		HttpURLConnection c=hit("/lead?/show", null);
		assertEquals(200, c.getResponseCode());
		assertEquals("/show", text(c));
		assertEquals(404, hit("/lead?/WEB-INF/x.txt", null).getResponseCode());
		}

	@Test
	public void fixedTargetIgnoresTheQueryString() throws IOException
		{
		assertEquals("http://fixed.example/x", hit("/fixed?http%3A%2F%2Fother.example", null).getHeaderField("Location"));
		}

	@Test
	public void eachHitAppendsOneTabSeparatedLine() throws IOException
		{
		File log=new File(root.getRoot(), "lead.txt");
		int before=log.exists() ? lines(log).size() : 0;
		// The encoded CR LF must show up as two spaces in the log, which keeps each hit on a
		// single line.
		hit("/lead?http%3A%2F%2Fexample.com%2Fa%0D%0Ab", null);
		List<String> all=lines(log);
		assertEquals(before+1, all.size());
		// A limit of -1 keeps trailing empty fields, so all nine fields are counted.
		String[] f=all.get(before).split("\t", -1);
		assertEquals(9, f.length);
		assertEquals("127.0.0.1", f[1]);
		assertEquals("http://example.com/a  b", f[2]);
		assertEquals("HTTP/1.1", f[3]);
		assertEquals("agent", f[4]);
		assertEquals("-", f[5]);

		hit("/daily?http%3A%2F%2Fexample.com", null);
		// The daily log is named from today's date as day, month and four-digit year.
		File daily=new File(root.getRoot(), "logs/"+new SimpleDateFormat("ddMMyyyy").format(new Date())+".txt");
		assertTrue(lines(daily).get(0).contains("\thttp://example.com\t"));
		}

	@Test
	public void postIsRefusedOnlyWhenOver12k() throws IOException
		{
		assertEquals("http://example.com", hit("/lead?http%3A%2F%2Fexample.com", new byte[100]).getHeaderField("Location"));
		// 12*1024+1 is 12289 bytes, one over 12 KiB. The 100-byte body above still redirects.
		HttpURLConnection big=hit("/lead?http%3A%2F%2Fexample.com", new byte[12*1024+1]);
		assertNull(big.getHeaderField("Location"));
		assertTrue(text(big).contains("Too big"));
		}
	}
