/*
 * A servlet that, on a request of any HTTP method, creates or joins an HTTP session and borrows
 * connections from the JNDI data sources jdbc/TestDB and jdbc/wily5. It runs a query on each
 * connection and writes the results to the response. Between the queries it sleeps for a random
 * number of whole seconds.
 */
package com.dorratra.introscope.agent.webappsupport.tomcat.test;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Random;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.sql.DataSource;

/**
 * Servlet implementation class for Servlet: TestServlet
 *
 */
public class TestServlet extends HttpServlet {
	/**
	 * generated serial version uid
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Static, so each construction of the servlet replaces the generator shared by all instances.
	 */
	static Random rnd;
	
	public TestServlet() {
		super();
		rnd = new Random();
	}
	 protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		 response.getOutputStream().print("Testservlet is running <br>");
		 HttpSession ses = request.getSession(true);
		 try {
			Context initContext = new InitialContext();
			 Context envContext  = (Context)initContext.lookup("java:/comp/env");
			 DataSource ds = (DataSource) envContext.lookup("jdbc/TestDB");
			 Connection conn = ds.getConnection();
			 response.getOutputStream().print(new StringBuffer().append("session is new: ").append(ses.isNew()).append("\n").toString());
			 response.getOutputStream().print("got connection...\n");
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery("select menudboid, menuname from menu");
			while(rs.next()){
				response.getOutputStream().print(new StringBuffer().append(rs.getString(1)).append(" = ").append(rs.getString(2)).append("<br>").toString());
			}
			// nextInt(10) yields 0 to 9, so the pause is 0 to 9000 ms; e.g. 7 gives 7000 ms, with
			// the connection still borrowed.
			Thread.sleep(rnd.nextInt(10)*1000);
		// The first connection goes back before the second data source is looked up.
		conn.close();
		DataSource ds2 = (DataSource) envContext.lookup("jdbc/wily5");
		 Connection conn2 = ds2.getConnection();
		 Statement stmt2 = conn2.createStatement();
		 ResultSet rs2 = stmt2.executeQuery("select * from wt_agent");
		 Thread.sleep(rnd.nextInt(10)*1000);
	     // getFetchSize reports the driver's fetch size hint, not the number of rows returned.
	     response.getOutputStream().print(new StringBuffer().append("\n Wily5 has ").append(rs2.getFetchSize()).append(" fetchsize").toString());
		 conn2.close();
		 } catch( InterruptedException e){
			 e.printStackTrace();
		 } catch( NamingException e){
			 response.getOutputStream().print(e.toString());
			 e.printStackTrace();
		 } catch( SQLException e){
			 response.getOutputStream().print(e.toString());
			 e.printStackTrace();
		 }

	}   	
	
	
	
}
