package com.torteren.gangster.datatypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CallPlugins {
  
  public Map<String, ArrayList<CallPlugin>> eventTypes = new HashMap<String, ArrayList<CallPlugin>>();
  
  /**
   * A null event type or null plugin is ignored without any error. Adding the same plugin twice
   * stores it twice.
   */
  public void addPlugin(String eventType, CallPlugin plugin){
    
    if (eventType != null && plugin != null){
      ArrayList<CallPlugin> arrPlugins;
      
      // See if we already have plugins for this event type
      if (eventTypes.containsKey(eventType)){
        arrPlugins = eventTypes.get(eventType);
      } else {
        arrPlugins = new ArrayList<CallPlugin>();
      }
      arrPlugins.add(plugin);
      // The put is needed only for a new list; existing lists are already changed in place.
      eventTypes.put(eventType, arrPlugins);
    }
    
  }
  
  /**
   * Returns the stored list itself when it exists, so changing it changes this object. Otherwise
   * it returns a new empty list.
   */
  public ArrayList<CallPlugin> pluginsForEventType(String eventType){
    ArrayList<CallPlugin> arrPlugins = new ArrayList<CallPlugin>();
    
    if (eventType != null && eventTypes != null){
      if (eventTypes.containsKey(eventType)){
        arrPlugins = eventTypes.get(eventType);
      }
    }
    return arrPlugins;
  }
  
  /**
   * Groups one event type's plugins by getType(), keeping the order they were added. Returns an
   * empty map if there are none.
   */
  public Map<String, ArrayList<CallPlugin>> pluginsMapForEventType(String eventType){
	    Map<String, ArrayList<CallPlugin>> mapPlugins = new HashMap<String, ArrayList<CallPlugin>>();
	    
	    if (eventType != null && eventTypes != null){
	      if (eventTypes.get(eventType) != null){
	        for(CallPlugin plugin : eventTypes.get(eventType)){
	          if (!mapPlugins.containsKey(plugin.getType())){
	        	  mapPlugins.put(plugin.getType(), new ArrayList<CallPlugin>());
	          }
	          
	          mapPlugins.get(plugin.getType()).add(plugin);
	        }
	        
	        
	      }
	    }
	    return mapPlugins;
	  }
  
}
