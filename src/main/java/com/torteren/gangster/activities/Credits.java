package com.torteren.gangster.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.torteren.gangster.ActionBarController;
import com.torteren.gangster.AppController;
import com.torteren.gangster.Constants;
import com.torteren.gangster.R;

/**
 * On creation, opens the purchase page in the browser. The activity itself stays behind it with
 * only the action bar menu.
 */
public class Credits extends SherlockActivity
{
	private ActionBarController actionBarController;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_credits);
		
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));
		
	    // The URL embeds the account access token and passes PURCHASE_IDENTIFIER as utm_source.
	    String url = Constants.URL_SERVER + "/affiliate-portal/purchase-now/access-token/" + AppController.singleton.accountManager.getAccessToken() + "?utm_source=" + Constants.PURCHASE_IDENTIFIER + "&utm_medium=Android";
	    // The log line leaves out the URL because it contains the access token.
	    Log.v("DEBUG", "URL: opening purchase page");
	    Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));     
	    startActivity(myIntent);
 
	    actionBarController = new ActionBarController();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		actionBarController.menuItems(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		super.onOptionsItemSelected(item);
		actionBarController.itemSelected(item);
		return true;
	}
}
