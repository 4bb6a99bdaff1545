package com.torteren.gangster;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

/**
 * The action bar menu every screen shows; the first three ids are the ones Features.java uses.
 */
public class ActionBarController {
	private static final int MENU_FEATURES			= 1;
	private static final int MENU_RECORDINGS		= 2;
	private static final int MENU_ACCOUNT			= 3;
	private static final int MENU_PURCHASE			= 4;
	private static final int MENU_CREDITS			= 5;
	private static final int MENU_EXPLAIN_CREDITS	= 6;

	public void menuItems(Menu menu) {
		AppController app = AppController.singleton;
		menu.add(Menu.NONE, MENU_FEATURES, 1, app.translate("menu_features"));
		menu.add(Menu.NONE, MENU_RECORDINGS, 2, app.translate("menu_recordings"));
		menu.add(Menu.NONE, MENU_ACCOUNT, 3, app.translate("menu_account"));
		menu.add(Menu.NONE, MENU_PURCHASE, 4, app.translate("menu_purchase"));
		menu.add(Menu.NONE, MENU_CREDITS, 5, app.translate("menu_credits"));
		menu.add(Menu.NONE, MENU_EXPLAIN_CREDITS, 6, app.translate("menu_explain_credits"));
	}

	public void itemSelected(MenuItem item) {
		AppController app = AppController.singleton;
		switch (item.getItemId()) {
			case MENU_FEATURES:			app.displayFeaturesScreen(false);	break;
			case MENU_RECORDINGS:		app.displayRecordingsScreen();		break;
			case MENU_ACCOUNT:			app.displayAccountScreen();			break;
			case MENU_PURCHASE:			app.displayPurchaseScreen();		break;
			case MENU_CREDITS:			app.displayCreditsScreen();			break;
			case MENU_EXPLAIN_CREDITS:	app.displayExplainCreditsScreen();	break;
		}
	}
}
