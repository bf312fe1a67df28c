package simplewebserver.application.A5_9;

public class A5_9_SiteUser implements Comparable<A5_9_SiteUser> {
  
  //userid must be unique
  private int userId = 0;
  private String name = "";
  private String signature = "";
  private String city = "";
  private String creditCardNr = "";
  private String kntNr = "";
  
  private static int userIdCounter = 0;
  
  /**
   * @param user_name: The name of the user
   * @param city: the city the user lives in
   * @param knt_nr: kontonumber
   * @param card_nr: credit card number
   * @param signature: the signature/signature for the user
   * @param strip_tags: flag indicating if html tags should be stripped from the data
   */
  public A5_9_SiteUser(String user_name, String city, String knt_nr, String card_nr, String signature, boolean strip_tags) {
    this(user_name, city, knt_nr, card_nr, signature, ++userIdCounter, strip_tags);
  }
  
  /**
   * This constructur takes an explicit user id.
   * @param user_name: The name of the user
   * @param city: the city the user lives in
   * @param knt_nr: kontonumber
   * @param card_nr: credit card number
   * @param signature: the signature/signature for the user
   * @param userId: make sure that this is unique
   */
  public A5_9_SiteUser(String user_name, String city, String knt_nr, String card_nr, String signature, int userId, boolean strip_tags) {
    //Check if user is anonymous otherwise assign the username.
    if(user_name == null) {
      this.name = new StringBuilder("Unknown").append(userIdCounter).toString();
    } else {
      this.name = strip_tags ? stripTags(user_name) : user_name;
    }
    
    this.userId = userId;
    
    if(signature != null)
      this.signature = strip_tags ? parseSignature(stripTags(signature)) : parseSignature(signature);
    
    if(city != null)
      this.city = strip_tags ? stripTags(city) : city;
    if(card_nr != null)
      this.creditCardNr = strip_tags ? stripTags(card_nr) : card_nr;
    if(knt_nr != null)
      this.kntNr = strip_tags ? stripTags(knt_nr) : knt_nr;
  }

  /**
   * This function parses the input that is received when the user set a signature for 
   * himself. If he entered something that looks like a link, that html link should be 
   * created of that data received.
   * 
   * @param sig: the input from the user
   * @return a formated signature where any links are wrapped in html <a> tags.
   */
  public String parseSignature(String sig) {
    String retVal = "";
    
    // Linebreaks
    retVal = sig.replaceAll("%br%", "<br />");
    
    String[] parts = retVal.split("%link%");
    String[] linkparts = null;
    String[] link = null;
    String[] linkText = null;
    StringBuilder sb = new StringBuilder();
    // If there is any parts in the signature
    if(parts.length > 1) {
      
      for(String part : parts) {
        // Seems like the part contains one whole link construct
        if(part.indexOf("%/link%") > -1) {
          linkparts = part.split("%/link%");
          
          for(int i = 0; i < linkparts.length; i++) {
            // Seems like this part is the link.
            if(i == 0) {
              // Remove http:// and quotes if exists.
              // Also remove secondary parameters from link, which is indicated by the first
              // occurence of space.
              link = linkparts[0].replaceAll("http://", "").replaceAll("\"", "").replaceAll("\'", "").split(" ");
              
              // Start href elem
              sb.append(new StringBuilder("<a href='http://").append(link[0]).append("' target='_blank'>").toString());
              
              // Seems like the link text is present or atleast specified
              if(linkparts.length > 1 && linkparts[1].indexOf("%/linktext%") > -1) {
                // Split on linktext
                linkText = linkparts[1].split("%/linktext%");
                
                // Add link text with %linktext% tags removed.
                // %linktext% - beginning of a link text
                // %/linktext% - end of a link text
                sb.append(new StringBuilder(linkText[0].replaceAll("%linktext%", "")).append("</a>").toString());
                for(int x = 1; x < linkText.length; x++) {
                  sb.append(linkText[x]);
                }
                i = i + 1;
              } else {
                sb.append(new StringBuilder(link[0]).append("</a>").toString());
              }
            } else {
              sb.append(linkparts[i]);
            }
          }   
          
        // No part containing a link construct, just append the data.
        } else {
          sb.append(part);
        }
      }
      retVal = sb.toString();
    }
    return retVal;
  }
  
  private String stripTags(String str) {
    return str.replaceAll("\\<[^>]*>", "");
  }
  
  /**
   * @return the user id
   */
  public int getUserId() {
    return this.userId;
  }
  
  /**
   * @return the user name
   */
  public String getName() {
    return this.name;
  }
  
  /**
   * @return the signature for the user.
   */
  public String getSignature() {
    return this.signature;
  }

  /**
   * @return the city
   */
  public String getCity() {
    return city;
  }

  /**
   * @return the credit card number
   */
  public String getCreditCardNr() {
    return creditCardNr;
  }

  /**
   * @return the kontonumber
   */
  public String getKntNr() {
    return kntNr;
  }

  @Override
  public int compareTo(A5_9_SiteUser o) {
    return this.name.compareTo(o.name);
  }

  @Override
  public boolean equals(Object o) {
    if(!(o instanceof A5_9_SiteUser))
      return false;
    
    A5_9_SiteUser user = (A5_9_SiteUser)o;
    
    if((this.userId == user.userId) && this.name.equals(user.name)) {
      return true;
    } else {
      return false;
    }
  }
}
