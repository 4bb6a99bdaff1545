/*
 * Keeps the user's account state in memory and mirrors most of it into the user preferences
 * through AppController.singleton. Token, email and queued call SID are read when the fields are
 * initialized, and the four flags are read by the constructor, so the singleton must exist before
 * an AccountManager is built. Each setter updates the field and writes the same key back. Turning
 * login off also clears token, email, credits and the paid flag. Credits are only held in memory.
 */
package com.torteren.gangster.components;

import com.torteren.gangster.AppController;
import com.torteren.gangster.Constants;

public class AccountManager {
	
    /**
     * Not saved to preferences, so it starts at 0 on each construction until setCredits is called.
     */
    public int		credits;
    public String	accessToken		= AppController.singleton.getSetting(Constants.PREFERENCES_USER, "access_token");
    public String	emailAddress	= AppController.singleton.getSetting(Constants.PREFERENCES_USER, "email_address");
    public String	queuedCallSID	= AppController.singleton.getSetting(Constants.PREFERENCES_USER, "queued_call_sid");
    public String	PIN;
    public Boolean	hasLoggedIn;
    public Boolean	isLoggedIn;
    public Boolean	hasCreatedAccount;
    public Boolean	isAccountPaid;
    
    public AccountManager()
    {
    	// A flag counts as true only when its stored text equals "true" in any letter case; any
    	// other text makes it false.
    	if (AppController.singleton.getSetting(Constants.PREFERENCES_USER, "has_logged_in").equalsIgnoreCase("true"))
    	{
    		hasLoggedIn = true;
    	}
    	else
    	{
    		hasLoggedIn = false;
    	}
    	
    	if (AppController.singleton.getSetting(Constants.PREFERENCES_USER, "account_logged_in").equalsIgnoreCase("true"))
    	{
    		isLoggedIn = true;
    	}
    	else
    	{
    		isLoggedIn = false;
    	}
    	
    	if (AppController.singleton.getSetting(Constants.PREFERENCES_USER, "has_created_account").equalsIgnoreCase("true"))
    	{
    		hasCreatedAccount = true;
    	}
    	else
    	{
    		hasCreatedAccount = false;
    	}
    	
    	if (AppController.singleton.getSetting(Constants.PREFERENCES_USER, "account_paid").equalsIgnoreCase("true"))
    	{
    		isAccountPaid = true;
    	}
    	else
    	{
    		isAccountPaid = false;
    	}
    }
    
    public void setAccessToken(String accessToken)
    {
    	// null is stored as an empty string, which keeps the stored value and later reads
    	// non-null.
    	if (accessToken == null)	accessToken = "";
    	this.accessToken = accessToken;
    	
    	AppController.singleton.setSetting(Constants.PREFERENCES_USER, "access_token", accessToken);
    }
    
    public void setIsLoggedIn(boolean isLoggedIn)
    {
    	this.isLoggedIn = isLoggedIn;
    	
    	if (isLoggedIn)
    	{
    		AppController.singleton.setSetting(Constants.PREFERENCES_USER, "account_logged_in", "true");
    	}
    	else
    	{
    		AppController.singleton.setSetting(Constants.PREFERENCES_USER, "account_logged_in", "false");
    		
    		// Runs only on the way to logged out; isLoggedIn is already false and saved before the
    		// account data is cleared.
    		this.logout();
    	}
    }
    
    public void setQueuedCallSID(String queuedCallSID)
    {
    	if (queuedCallSID == null)	queuedCallSID = "";
    	this.queuedCallSID = queuedCallSID;
    	
    	AppController.singleton.setSetting(Constants.PREFERENCES_USER, "queued_call_sid", queuedCallSID);
    }
    
    public void setHasLoggedIn(boolean hasLoggedIn)
    {
    	this.hasLoggedIn = hasLoggedIn;
    	
    	if (hasLoggedIn)
    	{
    		AppController.singleton.setSetting(Constants.PREFERENCES_USER, "has_logged_in", "true");
    	}
    	else
    	{
    		AppController.singleton.setSetting(Constants.PREFERENCES_USER, "has_logged_in", "false");
    	}
    }
    
    public void setHasCreatedAccount(boolean hasCreatedAccount)
    {
    	this.hasCreatedAccount = hasCreatedAccount;
    	
    	if (hasCreatedAccount)
    	{
    		AppController.singleton.setSetting(Constants.PREFERENCES_USER, "has_created_account", "true");
    	}
    	else
    	{
    		AppController.singleton.setSetting(Constants.PREFERENCES_USER, "has_created_account", "false");
    	}
    }
    
    public void setAccountPaid(boolean isAccountPaid)
    {
    	this.isAccountPaid = isAccountPaid;

    	if (isAccountPaid)
    	{
    		AppController.singleton.setSetting(Constants.PREFERENCES_USER, "account_paid", "true");
    	}
    	else
    	{
    		AppController.singleton.setSetting(Constants.PREFERENCES_USER, "account_paid", "false");
    	}
    }
    
    /**
     * Unlike the other setters, this one saves nothing to preferences.
     */
    public void setCredits(int credits)
    {
    	this.credits = credits;
    }
    
    public void setEmailAddress(String emailAddress)
    {
    	if (emailAddress == null)	emailAddress = "";
    	this.emailAddress = emailAddress;
    	
    	AppController.singleton.setSetting(Constants.PREFERENCES_USER, "email_address", emailAddress);
    }
    
    public String getAccessToken()
    {
    	// Returns an empty string rather than null, matching what the setter stores for a missing
    	// token.
    	if (this.accessToken == null)
    	{
    		return "";
    	}
    	
    	return this.accessToken;
    }
    
    public String getQueuedCallSID()
    {
    	if (this.queuedCallSID == null)
    	{
    		return "";
    	}
    	
    	return this.queuedCallSID;
    }
    
    public boolean isDemoAccount()
    {
    	// Any account that has never logged in, or is not paid, counts as a demo; for example
    	// hasLoggedIn true with isAccountPaid false still returns true.
    	if (this.hasLoggedIn == false || this.isAccountPaid == false)
    	{
    		return true;
    	}
    	else
    	{
    		return false;
    	}
    }
    
    private void logout()
    {
    	// Each call goes through its setter, so the cleared values are also saved; hasLoggedIn is
    	// left unchanged.
    	this.setAccessToken("");
    	this.setEmailAddress("");
    	this.setCredits(0);
    	this.setAccountPaid(false);
    }
}
