/*
 * Serves a login page under its path prefix and keeps the logged-in User in per-session data
 * fetched from SessionManager. Each request first passes the session cookie to
 * sessionCookieSettings, then handles logout, and then turns plain HTTP requests away with a link
 * to HTTPS. Over HTTPS it sends the session cookie's Set-Cookie header and shows one of three
 * screens: the welcome screen for a stored user, the result of a login attempt, or the login form.
 * getPath and sessionCookieSettings are the hooks a subclass overrides.
 */
package simplewebserver.application.A9_19;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

import simplewebserver.SessionManager;
import simplewebserver.SimpleWebServer;
import simplewebserver.application.ApplicationBase;
import simplewebserver.application.StaticUserDB;
import simplewebserver.application.User;
import simplewebserver.cookie.Cookie;
import simplewebserver.cookie.CookieManager;

public class A9_19_insecure extends ApplicationBase {
	
	private static final String PATH = "/A9_19/insecure/";
	protected static final String TITLE = "A9_19 Using a HTTPS cookie without setting the secure flag";
	
	protected StaticUserDB userDB = new StaticUserDB( new User( "user_19", "test_19" ), new User( "admin", "root" ) );
	
	
	public A9_19_insecure(SimpleWebServer server) {
		super(server);
	}

	protected String getPath() {
		return PATH;
	}

	@Override
	public boolean handlesRequest(String host, String path) {
		return path.startsWith(getPath());
	}
	
	@Override
	public void doApplication(OutputStream responseStream, String host, String path, Cookie cookie, 
			HashMap<String, String> params) throws Exception {
		
		HashMap<String, Object> properties = SessionManager.getSessionData(cookie);
		Cookie sessionCookie = SessionManager.findSessionCookie(cookie);
		// This runs before the logout and HTTPS branches, so the cookie already carries these
		// settings when the HTTPS branch builds the Set-Cookie header.
		sessionCookieSettings(sessionCookie);
		
		// For example, "/A9_19/insecure/logout/" matches this prefix. Clearing the map removes
		// "USER", so the redirect to the base path shows the login form.
		if ( path.startsWith( getPath() + "logout" ) ) {
			properties.clear();
			sendRedirect( responseStream, getPath() );
			return;
		}
		
		// Plain HTTP requests stop here, before any Set-Cookie header is written.
		if ( !getServer().isServeSSL() ) { 
			printHTMLHeaderOK( responseStream, "unencrypted connection" );
			responseStream.write( "This site should be used via HTTPS only!".getBytes() );
			responseStream.write( String.format( "<br><a href=\"https://127.0.0.1:8082%s\">Switch to the HTTPS version</a>", getPath() ).getBytes() );
			printHTMLFooter( responseStream );
			return;
		}

		sendOK( responseStream, CookieManager.getSetCookieHeader( sessionCookie ) );
		printHTMLHeader( responseStream, TITLE );

		// The "USER" entry in the session map is the only login state, so a stored user skips the
		// credential check.
		if ( !properties.containsKey( "USER" ) ) {
			
			// Only requests carrying "submit" count as login attempts; any other request shows the
			// form without the failure line.
			if ( params.containsKey( "submit" ) ) {
				if ( userDB.login( params.get( "user" ), params.get( "password" ) ) ) {
					User user = userDB.find( params.get( "user" ) );
					properties.put( "USER", user);
					welcomeScreen( responseStream, user, sessionCookie); 
				} else {
					loginScreen( responseStream, true );
				}
			}
			else
				loginScreen( responseStream, false );
		} else 
			welcomeScreen( responseStream, (User)properties.get( "USER" ), sessionCookie );
			
		printHTMLFooter( responseStream );
		
	}
	
	/**
	 * This hook is empty here, so the cookie goes out unchanged. An override can change it before
	 * its header is built.
	 */
	protected void sessionCookieSettings( Cookie sessionCookie ) {
		// don't set secure in the insecure version
	}
	
	protected void loginScreen( OutputStream responseStream, boolean failed ) throws IOException {
		
		if (failed)
			responseStream.write( "<h3 style='color:red'>Login failed - try again</h3>".getBytes() );
		
		printSimpleLoginForm( responseStream );
	}
	
	protected void welcomeScreen( OutputStream responseStream, User user, Cookie sessionCookie ) throws IOException {
		responseStream.write( new String( "<h3>" + TITLE + "</h3>\n" ).getBytes() );
		responseStream.write( new String( "<br>Welcome " + user.name + "!<br>\n" ).getBytes() );
		responseStream.write( new String( "<br><a href=\"" + getPath() + "logout/\">Logout</a>\n" ).getBytes() );
	}


}
