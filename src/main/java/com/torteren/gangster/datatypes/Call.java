package com.torteren.gangster.datatypes;

/**
 * The address and event type fields start as null; only their setters turn null into an empty
 * string.
 */
public class Call {
  
  public String sourceAddress;
  public String destinationAddress;
  public boolean inheritSourceAddress = false;
  public String eventType;
  public CallPlugins plugins = new CallPlugins();
  
  public void setDestinationAddress(String destination){
    this.destinationAddress = (destination == null) ? "" : destination;
  }
  
  public void setSourceAddress(String source){
    this.sourceAddress = (source == null) ? "" : source;
  }
  
  public void setEventType(String type){
    this.eventType = (type == null) ? "" : type;
  }
  
  public void setCallPlugins(CallPlugins plugins){
    // A null argument becomes a new empty CallPlugins, so serializing can always read plugins.
    this.plugins = (plugins == null) ? new CallPlugins() : plugins;
  }

}
