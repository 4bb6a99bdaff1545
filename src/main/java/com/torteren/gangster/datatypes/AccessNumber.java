package com.torteren.gangster.datatypes;

/**
 * Every field starts as an empty string and each setter turns null into an empty string, so values
 * set through setters are never null.
 */
public class AccessNumber {
  
  public String description = "";
  public String city = "";
  public String state = "";
  public String country_iso = "";
  public String country_code = "";
  public String did = "";
  public String date_created = "";
  
  public AccessNumber(){}
  
  public void setCity(String city){
    this.city = (city == null) ? "" : city;
  }
  public void setCountryCode(String country){
    this.country_code = (country == null) ? "" : country;
  }
  public void setCountryISO(String country){
    this.country_iso = (country == null) ? "" : country;
  }
  public void setDateCreated(String date_created){
    this.date_created = (date_created == null) ? "" : date_created;
  }
  public void setDID(String did){
    this.did = (did == null) ? "" : did;
  }
  public void setDescription(String desc){
    this.description = (desc == null) ? "" : desc;
  }
  public void setState(String state){
    this.state = (state == null) ? "" : state;
  }
  
}
