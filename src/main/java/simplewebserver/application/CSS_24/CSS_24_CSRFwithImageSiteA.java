package simplewebserver.application.CSS_24;

import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

import simplewebserver.SessionManager;
import simplewebserver.SimpleWebServer;
import simplewebserver.application.ApplicationBase;
import simplewebserver.application.A5_9.A5_9_ProductItem;
import simplewebserver.application.A5_9.A5_9_SiteUser;
import simplewebserver.cookie.Cookie;
import simplewebserver.cookie.CookieManager;

/**
 * CSS_24 Task
 * "Click and Yours" - Site A
 * CSRF by an image within a hidden iframe.
 */
public class CSS_24_CSRFwithImageSiteA extends ApplicationBase {

	private final static int
		HTML_COLOR_LENGTH = 7;
	//names of the attributes filled out by the user
	private final static String
		FROM_ATTRIBUTE = "from",
		LOCATION_ATTRIBUTE = "nonce";
	//value of the "from" attribute for links coming from this site
	private final static String
		FROM_CLICK_AND_YOURS = "clickAndYours";	//Site B	
	//storage elements 
	private TreeSet<A5_9_ProductItem> items = new TreeSet<A5_9_ProductItem>(); //Krams for sale 
	private TreeSet<A5_9_SiteUser> users = new TreeSet<A5_9_SiteUser>(); //user of "Click and Yours" 
	private TreeSet<A5_9_SiteUser> activeUsers = new TreeSet<A5_9_SiteUser>(); //current user 
	
	private static int width = 700; //width of the table
	private static String method = "get"; //method to send a form 
	private static String[] tblBgColors = new String[]{"#EEEEFF", "#DDDDFF"}; //background colors of the table rows
	private static String colorRed = "#DD0000";
	private static String colorGreen = "#00DD00";

	private static DateFormat dateFormatDate = new SimpleDateFormat( "dd.MM.yyyy" );
	private static DateFormat dateFormatTime = new SimpleDateFormat( "HH:mm:ss" );
		

	//////////////////////////////
	public CSS_24_CSRFwithImageSiteA(SimpleWebServer server) {
		super(server);
	}
	
	public void init(String iPServerB, int portServerB) {	
		
		/*
		 * Creating of some virtual users 
		 */
		//UserA - a normal user
		users.add(new A5_9_SiteUser("UserA","Linz","12345678","1234-8678-3412-3456","",true));
		//Otto67 - a normal user
		users.add(new A5_9_SiteUser("Otto67","HongKong","12345678","1546-2656-3076-4445", "",true));
		//UnlockerKing - 
		users.add(new A5_9_SiteUser("UnlockerKing","Wien","12345678","1454-7678-6612-7456", 
				"Unlocker King is the best resource when it comes to SIM Unlocking<br />\n" +
				"<script type=\"text/javascript\">\n" + 
				"var nonceVal = document.NavForm.nonce.value;\n" +
				"document.write(\"<a href='http://" + iPServerB + ":"+ portServerB + "/CSS_24?" + 
					FROM_ATTRIBUTE + "=" + FROM_CLICK_AND_YOURS + 
					"&" + LOCATION_ATTRIBUTE + "=\" + nonceVal + \"&name=UnlockerKing" +	//<- attack 1
				"' target='_blank'>http://unlockerking.biz</a>\");\n" +
				"</script><br />Sales & Unlockingservice",
				true));
		//powerseller007 - user which sells items on someone else name (Sally)
		users.add(new A5_9_SiteUser("powerseller007","Neapel","12345678","1344-5645-9064-3346", 		
				"%link%" + iPServerB + ":"+ portServerB + 		
					"/CSS_24/?" + FROM_ATTRIBUTE + "=" + FROM_CLICK_AND_YOURS + 
						"%/link% %linktext%Model already sold? " +
					"No problem!%br%Just click on this text and you " +
					"will see all my offers!%br%My Homepage http://" + 
					iPServerB + ":"+ portServerB + "/CSS_24/?%/linktext%",	
				true));
		//Sally - a normal user
		users.add(new A5_9_SiteUser("Sally","USA","12345678","1444-5624-3432-7245", 
				"",
				true));
		
		/*
		 * Creation of all the product items for sale 
		 */ 
		items.add(new A5_9_ProductItem("Otto67", 1,
				"/CSS_24/noPic.bmp",
				"unlocked HSDPA USB Modem", 
				"Internet Stick unlocked for all networks. In perfect condition.",
				30));

		items.add(new A5_9_ProductItem("Otto67", 2, 
				"/CSS_24/noPic.bmp", 
				"HSDPA 3G 7.2 * unlocked", 
				"Unlocked HSDPA USB Modenm. 7.2 Mbit Highspeed HSDPA", 
				29));

		A5_9_ProductItem prod = new A5_9_ProductItem("powerseller007", 3,
				"/CSS_24/noPic.bmp", 
				"Mobile Sim-Unlocked!", 
				"Relatively new smartphone model. - SIM-Unlocked", 
				59);
		prod.buyProduct("TheEarlyBird");
		items.add(prod);

		items.add(new A5_9_ProductItem("UnlockerKing", 4,
				"/CSS_24/noPic.bmp",
				"NEW UMTS 3G ROUTER MiFi WiFi UNLOCKED",
				"Best UMTS router model. HSDPA capable. One button operation. Free for all networks.",
				85));

		items.add(new A5_9_ProductItem("Sally", 5,
				"/CSS_24/noPic.bmp",
				"UMTS USB Modem - UNLOCKED",
				"UMTS/HSDPA USB Modem. Like new!",
				25));
	}
	
	@Override
	public void doApplication(OutputStream responseStream, String host, String path,
			Cookie cookie, HashMap<String, String> params) throws Exception {
		HashMap<String, Object> properties;
		Boolean loggedIn;
		String user;
		A5_9_SiteUser currentUser = null;
		A5_9_ProductItem[] pi;		
		boolean
			showProfile = false, //flag allowing to show the user profile 
			active = false; 
		int buyId = -1; //id of the item to buy, if the buy button will be pressed 
		
		if(params == null){ //if there are no params, a file should be displayed, e.g. the .html-file 
			getServer().serveFile(responseStream, host, path, cookie);			
			return;
		}
			
			properties = SessionManager.getSessionData(cookie);
			
			responseStream.write("HTTP/1.0 200 OK\n".getBytes());		
			if (cookie != null)  {
				responseStream.write(CookieManager.getSetCookieHeader(cookie).getBytes());
			}					
			responseStream.write("\n".getBytes());
	
		
			//creation of the main web page
            responseStream.write(("<html>\n" +
            				"<head>\n" +
            				"\t<title>A5_9: Site-A. CSRF by an image within a hidden iframe.</title>\n" +
            				"</head>\n\n" +
            				"<body>").getBytes());

          	responseStream.write(createSiteHeader().getBytes());
           	          	
          	//restore the login state from the session
		            loggedIn = (Boolean)properties.get("loggedIn");
		            if (loggedIn == null)
		            	loggedIn = new Boolean(false);
		            user = (String)properties.get("user");
		            if (user == null) {
		            	user = "";
		            	loggedIn = false;
		            } else {
		            	currentUser = getUserByName(user);
		            	if (currentUser != null)
		            		user = currentUser.getName();
		            	else {
		            		user = "";
		            		loggedIn = false;
		            	}
		            }
	          	           	
	            //arrangement for logging in and logging off, for buying items, for output of profile
	            Iterator<String> iter = params.keySet().iterator();
	            while (iter.hasNext()) {
	            	String name = iter.next(); 
	            	if (name.equalsIgnoreCase("name")) {
	            		if (params.get(name).length() > 0 )	 
					    		user = params.get(name);
	            	} else {
		            	if (name.equalsIgnoreCase("login")) {
			            	//allow log in only if it's needed to put the identity of the user to it's cookie
			            	if (params.get(name).startsWith("Login")) {
			            		//the user tries to log in
			            		currentUser = loginUser(user);
			            		if (currentUser != null) {
			            			//user log in is ok 
			            			loggedIn = true;
			            			properties.put("loggedIn", new Boolean(true));
			            			properties.put("user", user);
			            		} else
			            			loggedIn = false;
			            	} else {
			            		if (params.get(name).equalsIgnoreCase("logout")) {
			            			//the user tries to log out
			            			properties.put("loggedIn", new Boolean(false));
			            			logoutUser(user);
			            			loggedIn = false;
			            		}
			            	}		          
		            	} else {
		            		if (name.startsWith("buy_")) {
			            		//the user has clicked some "buy" button 
			            		if (params.get(name).equalsIgnoreCase("kaufen")) {
					            	//preparation for buying some item
			            			String[] val = name.split("_");
			            			if ((val!=null) && (val.length==2)) 
			            				try {
			            					buyId = Integer.valueOf(val[1]);
			            				} catch (NumberFormatException nfe) {
							            			buyId = -1;					            			
			            				}
			            		}
		            		} else {
		            			//flag allowing to show the user profile (GET and POST both possible)
		            			if (name.equalsIgnoreCase("myProfile")) {
		            				if (params.get(name).equalsIgnoreCase("show")) {
		            					showProfile = true;
			            			}
			            		}
		            		}
	            		}
	            	}              	
	            }	//end while	            	            
	            
	            if (currentUser != null) {
	            	active = isActiveUser(currentUser.getName());
	            	if (!active) {
	            		Date date = new Date();
	            		System.out.println(dateFormatDate.format(date)+ " " + dateFormatTime.format(date) + 
	            				" - The Username " + currentUser.getName() + "(from the cookie) " +
	            						"is not registered.");
	            		loggedIn = false;
	            	}
	            } else
	            	loggedIn = false;	            	
            
	            //creation of the features for buying of the items after user log in
	            pi = items.toArray(new A5_9_ProductItem[0]);
	            if (loggedIn) {
		            if (showProfile) {
		            	//show user information (accessed by pressing on My Profile)		            
			            responseStream.write(createNavigationForm(currentUser, 1).getBytes());		
			            responseStream.write(createProfileTable(currentUser).getBytes());
		            } else {
			            //offer products to log in users for buying 
		            	
		            	if ((buyId > -1) && (items.contains(new A5_9_ProductItem("", buyId, "", "", "", 0)))) {
		            		for (A5_9_ProductItem p : pi) {
		            			if (p.getProdId() == buyId) {
		            				p.buyProduct(currentUser.getName());
		            			}
		            		}
		            	}

		            	//creation of the other page 
		            	responseStream.write(createNavigationForm(currentUser, 0).getBytes());
		            	responseStream.write("\n<br />Result for your search <b>\"unlocked\"</b>:".getBytes());
	            		if ((pi != null) && (pi.length > 0)) {
			            	responseStream.write(createBuyForm(currentUser, pi, loggedIn).getBytes());	            	
	            		}
		            }	
	            } else {	            
	            	responseStream.write(new String("\nYou can not buy because you are <b><font color='" + 
	            			colorRed + "'>not</font></b> logged in").getBytes());
	            	responseStream.write("\n<br />Please Log In!".getBytes());
	            	responseStream.write(createLoginForm().getBytes());
	            	
	            	properties.put("loggedIn", new Boolean(false));
	            	
	            	//list the product items without buy buttons
		            responseStream.write("\n<br />Results for your search <b>\"unlocked\"</b>:".getBytes());
	            	if ((pi != null) && (pi.length > 0)) {
			            responseStream.write(createBuyForm(currentUser, pi, loggedIn).getBytes());	            	
	            	}
	            }
	            
				responseStream.write(("\n\n" +
						"</body>\n" +
						"</html>").getBytes());
	        
	}
	
	@Override
	public boolean handlesRequest(String host, String path) {
		return path.startsWith("/CSS_24/insecure");
	}
	
	/**
	 * Looks for the user information in TreeSet users
	 *
	 * @param  name  The user name 
	 * 
	 * @return	Returns either the set of user information or <code>null</code>.
	 */
	private A5_9_SiteUser getUserByName(String name) {
		
		if (users.contains(
				new A5_9_SiteUser(
						name,"","","","",0,true))) {
			for (A5_9_SiteUser s : users.toArray(new A5_9_SiteUser[0])) {
				if (name.equals(s.getName())) {
					return s;
				}
			}
		}
		return null;
	}
	
	/**
	 * Allows log in of the user it he or she is registered
	 *
	 * @param  name  The user name
	 * 
	 * @return 	Returns the user if ok and <code>null</code>  if the username is incorrect.
	 */
	private A5_9_SiteUser loginUser(String name) {
		A5_9_SiteUser su = getUserByName(name);
		if (su != null) {
			if (!activeUsers.contains(su))
				activeUsers.add(su);
			return su;
		}
		return null;
	}
	
	/**
	 * Checks whether the user is registered and currently logged in
	 *
	 * @param  name  The user name
	 * 
	 * @return 	Returns <code>true</code> if ok and <code>false</code> otherwise.
	 */
	private boolean isActiveUser(String name) {
		A5_9_SiteUser su = getUserByName(name);
		if ((su != null) && (activeUsers.contains(su))) {
			return true;
		}
		return false;
	}
	
	/**
	 * Logging out of the user
	 *
	 * @param  name  The user name
	 */
	private void logoutUser(String name) {
		A5_9_SiteUser su = getUserByName(name);
		if ((su != null) && (activeUsers.contains(su))) {
			activeUsers.remove(su);
		}
	}
	
	/**
	 * Creation of the main site header with table and text
	 *
	 * @return Returns the String with HTML code.
	 */
	private String createSiteHeader() {
		//create the table with the welcome message
		StringBuilder sb = new StringBuilder();
		sb.append(createHTMLTable()); //html table
		//line
		sb.append(newHTMLTableLine(new String[]{
				"\n\t\t<center><font size=6>\n" +
				"\t\t<b>Welcome to:</b>" +
				"\n\t\t<br /><b>\"Click and Yours\" - Shop</b></font>\n" +
				"\t\t<br />Click Buy and it's yours!, but please log in before\n" +
				"\t\t</center>"
				},
				null, null)); 			
		sb.append(closeHTMLTable());	//finish table		

		return sb.toString();
	}
	
	/**
	 * Creation of the navigation form
	 *
	 * @param  currentUser The currently active user
	 * @param  navTo If 0 then a link to the user profile is shown, otherwise a link back to the product overview 
	 * 
	 * @return 	Returns the String with HTML code.
	 */
	private String createNavigationForm(A5_9_SiteUser currentUser, int navTo) {		
		StringBuilder sb = new StringBuilder();
	    sb.append(createHTMLForm("NavForm"));	//create naked form w/o any table!
	    sb.append("\n\tYou are logged in as<font color='" + colorGreen + "'>" + 
	    		currentUser.getName() + "</font>.&nbsp;&nbsp;&nbsp;");    				    				   
	    if (navTo == 0) {
	    	sb.append("\n\t<a href='?" + "myProfile=show' " +
	    				"title='User's profile " + currentUser.getName() + " anzeigen'>My Profile</a>&nbsp;&nbsp;&nbsp;");
		} else {
	    	sb.append("\n\t<a href='?'>Return to Product Overview</a>&nbsp;&nbsp;&nbsp;");
		}
		sb.append("\n\t<input type='submit' name='login' value='Logout' title='" + currentUser.getName() + " abmelden'/>");	    

		sb.append(closeHTMLForm());
		return sb.toString();
	}
	
	/**
	 * Creation of the log in form
	 *
	 * @return 	Returns the String with HTML code.
	 */
	private String createLoginForm() {		
		StringBuilder sb = new StringBuilder();
		
		//Form
		sb.append(createHTMLForm("loginform"));	
		//line, but w/o table and cell creation!
		sb.append("\n\t<input type='hidden' name='name' value='UserA'>");
	    sb.append("\n\t<p><input type='submit' name='login' value='Login UserA' title='UserA log on'></p>");		
	    
	    //close the form
	    sb.append(closeHTMLForm());
	    return sb.toString();
	}
	
	/**
	 * Creates the table with the items for buying with all information about that items
	 *
	 * @param  currentUser The current active user
	 * @param  pi The list of the items
	 * @param  loggedIn True if the user is logged in 
	 * 
	 * @return 	Returns the String with HTML code.
	 */
	private String createBuyForm(A5_9_SiteUser currentUser, A5_9_ProductItem[] pi, boolean loggedIn) {
		StringBuilder sb = new StringBuilder();
		String 
			imagetag = "", 
			celldata = "";
		int ci = 0;
		int[] width = new int[] {110, 590};

		if (loggedIn) // Form
				sb.append(createHTMLForm("buyform"));	
			
			//create table
		sb.append("\n<br />\n" + createHTMLTable());	
							
		for (A5_9_ProductItem p : pi) {
			//determine the tag for the picture
			if (p.isSold()) 
				imagetag = "\n<center><img src=\"/CSS_24/sold.bmp\"/></center>";
			else
				imagetag = "\n<center><img src=\"" + p.getProdImg() + "\"/></center>";				
			celldata = "";
			//first cell - image, second - text of the product item and a possible button for buying
			celldata += "\n<b>" + p.getName() + "</b><br />"; //name of the product
			celldata += "\n<br />" + p.getDesc(); //product description with html tags
			celldata += "\n<br />" + p.getPrice() + " &euro;"; //price 
			if (p.isSold())
				celldata += "\n<br /><br /><b>Sold to: <font color='" + colorRed + "'>" + p.getBuyer() + "</font></b> " +
							"am " + p.getSellDate() + " um " + p.getSellTime() + "<br />";
			else //if not sold
				if (loggedIn) //buy-button is shown to the logged users only !!!
					celldata += "\n<br /><input type='submit' name = 'buy_" + p.getProdId() + "' value='kaufen' />";
			celldata += "\n<br />Seller: " + p.getSeller(); //offer seller 

			//if the seller has signature - retrieving and put it
			A5_9_SiteUser seller = getUserByName(p.getSeller());
			if ((seller != null) && (seller.getSignature().length() > 0)) {
				celldata += "\n<br /><HR>";
				celldata += "\n" + seller.getSignature() + "<br />&nbsp;";
			}
			sb.append(newHTMLTableLine(new String[] {imagetag, celldata}, width, tblBgColors[(ci++)%2])); 
		}
		sb.append(closeHTMLTable()); //finish table
		if (loggedIn)
			sb.append(closeHTMLForm()); //finish Form
		return sb.toString();
	}
	
	/**
	 * Creation of the table with the user profile
	 *
	 * @param  currentUser The current active user
	 * 
	 * @return 	Returns the String with HTML code.
	 */
	private String createProfileTable(A5_9_SiteUser currentUser) {
		StringBuilder sb = new StringBuilder();
		int ci = 0;
		int[] width = new int[] {120, 580};

		sb.append("\n<b>User's data :</b>");
		sb.append("<br />" + createHTMLTable()); //HTML table creation
			//line
		sb.append(newHTMLTableLine(new String[] {"Name:", currentUser.getName()}, width, tblBgColors[(ci++)%2])); 
		//line
		sb.append(newHTMLTableLine(new String[] {"Place of Residence:", currentUser.getCity()}, width, tblBgColors[(ci++)%2])); 
		//line
		sb.append(newHTMLTableLine(new String[] {"Account Number:", currentUser.getKntNr()}, width, tblBgColors[(ci++)%2])); 
		//line
		sb.append(newHTMLTableLine(new String[] {"Credit Card:", currentUser.getCreditCardNr()}, width, tblBgColors[(ci++)%2])); 
		//line
		sb.append(newHTMLTableLine(new String[] {"Signature:", currentUser.getSignature()}, width, tblBgColors[(ci++)%2])); 
		sb.append(closeHTMLTable()); 
		
		return sb.toString();
	}
	
	
	// ---------- Functions for creating HTML forms and tables ----------
	
	/** Creation of a HTML-Form	 
	 * 
	 * @param formName Name for the form
	 * 
	 * @return	Returns the String with HTML code.
	 */
	protected String createHTMLForm(String formName) {
		return "\n\n<form name='" + formName + "' " +
						"id='" + formName + "' " +
						"method='" + method + "' " +
						"action='' >" ;
	}

	/** Finish HTML-Form creation
	 * 
	 * @return	Returns the String with HTML code.
	 */
	private String closeHTMLForm() {
		return "\n</form>";
	}
	
	/** creates html code for a new table. This is the first method to call when creating a HTML table.
	 * 
	 * @return	Returns the String with HTML code.
	 */
	private String createHTMLTable() {
		return "\n<table width='" + width + "'>";
	}

	/** creates html code to finish the HTML table. This is the method to call at the end of the table.
	 * @return	Returns the String with HTML code.
	 */
	private String closeHTMLTable() {
		return "\n</table>";
	}

	/** creates html code for a new row within a table. This is the method to call when a new row should
	 * be				created.
	 * 
	 * @param		lineData array of data of the individual table cells
	 * @param		tdWidth layout information for the individual table cells (width in pixel)
	 * @param		bgColor line background color
	 * 
	 * @return	Returns the String with HTML code.
	 */
	private String newHTMLTableLine(String[] lineData, int[] tdWidth, String bgColor) {
		StringBuilder sb = new StringBuilder();
		sb.append("\n\t<tr>");
		if (lineData == null) { //if no data on the line, then an empty line will be created
			sb.append("<td></td></tr>");
			return sb.toString();
		}
		
		//cell background
		String tdString;
		if ((bgColor != null) && (bgColor.length() == HTML_COLOR_LENGTH))
			tdString = "style='word-break:break-all;word-wrap:break-word' " + "bgcolor='" + bgColor + "'>";
		else
			tdString = "style='word-break:break-all;word-wrap:break-word'>";
		//widths that don't match the cell count are ignored
		if ((tdWidth != null) && (tdWidth.length != lineData.length)) 
			tdWidth = null;
		for (int i=0; i<lineData.length; i++) {	
			sb.append(
					"\n\t\t<td "
								+ ((tdWidth!=null) ? (" width='" + tdWidth[i] + "' ") : "") //cell width
								+ tdString
			           			+ lineData[i]
			        + "</td>");
		}			
		sb.append("\n\t</tr>");
		return sb.toString();
	}
}
