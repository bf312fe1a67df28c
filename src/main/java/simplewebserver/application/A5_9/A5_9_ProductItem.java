package simplewebserver.application.A5_9;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class A5_9_ProductItem implements Comparable<A5_9_ProductItem> {
  
  // Int value that uniquely identifies a product.
  private int prodId = 0;
  private String name;
  private String desc;
  private String prodImg;
  private float price;
  // flag indicating if the product has been bought
  private boolean sold = false;
  // userid of the seller
  private String seller = null;
  // userid of the buyer
  private String buyer = null;
  private String sellDate = "";
  private String sellTime = "";
  private static int prodIdCounter = 0;
  
  
  /**
   * Create a generic, product item.
   * 
   * @param name: product name. The name is checked for HTML tags and stripped of 
   * them if there are found. If the name is null then a placeholder that says that 
   * no name has been given to the product.
   * @param desc: description of the product. The description is checked for HTML tags and
   * stripped of them if there are found.
   * If desc is null then a placeholder 'no description' is set as the value of
   * the descs member.
   * @param price: the price for the product
   */
  public A5_9_ProductItem(String seller, String prodImg, String name, String desc, float price) {
    this(seller, ++prodIdCounter, prodImg, name, desc, price);
  }
  
  /**
   * Use this constructor when you want to set a specific prodid for the product.
   */
  public A5_9_ProductItem(String seller, int prodid, String prodImg, String name, String desc, float price) {
    if (seller == null)
      this.seller = "unknown seller";
    else
      this.seller = seller;
    
    this.prodId = prodid;
    this.prodImg = prodImg;

    if(name == null) {
      this.name = "No product name is specified";
    } else {
      // Remove any html tags
      this.name = stripTags(name);
    }
    if(desc == null) {
      this.desc = "no description";
    } else {
      // Remove any html tags
      this.desc = stripTags(desc);
    }
    this.price = price;
  }
  
  /**
   * Mark the product as sold.
   * @param buyer: the userid of the SiteUser buying the product
   */
  public void buyProduct(String buyer) {
    if (!sold && buyer != null) {
      this.sold = true;
      this.buyer = buyer;

      // Set date and time the product was sold.
      DateFormat dateFormatDate = new SimpleDateFormat("dd.MM.yyyy");
      DateFormat dateFormatTime = new SimpleDateFormat("HH:mm:ss");
      Date date = new Date();
      this.sellDate = dateFormatDate.format(date);
      this.sellTime = dateFormatTime.format(date);
    }
  }
  
  private String stripTags(String str) {
    return str.replaceAll("\\<[^>]*>", "");
  }
  
  /**
   * @return the unique product id
   */
  public int getProdId() {
    return this.prodId;
  }
  
  /**
   * @return the product name
   */
  public String getName() {
    return this.name;
  }
  
  /**
   * @return the product descripton
   */
  public String getDesc() {
    return this.desc;
  }
  
  /**
   * @return the filename of the product image
   */
  public String getProdImg() {
    return this.prodImg;
  }
  
  /**
   * @return the product price
   */
  public float getPrice() {
    return this.price;
  }
  
  /**
   * @return true if the product has been sold
   */
  public boolean isSold() {
    return this.sold;
  }

  public String getSeller() {
    return seller;
  }

  public String getBuyer() {
    return buyer;
  }

  public String getSellDate() {
    return sellDate;
  }

  public String getSellTime() {
    return sellTime;
  }

  @Override
  public int compareTo(A5_9_ProductItem o) {
    return Integer.valueOf(this.prodId).compareTo(o.prodId);
  }

  @Override
  public boolean equals(Object o) {
    if(!(o instanceof A5_9_ProductItem))
      return false;
    
    A5_9_ProductItem item = (A5_9_ProductItem)o;
    
    if((this.prodId == item.prodId) && this.name.equals(item.name) && this.desc.equals(item.desc)) {
      return true;
    } else {
      return false;
    }
  }
}
