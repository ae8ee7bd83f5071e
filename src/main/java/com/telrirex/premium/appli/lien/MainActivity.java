/*
 * Notifications in this package open this activity; everything it does is inherited from
 * StoreActivity.
 */
package com.telrirex.premium.appli.lien;

import jp.co.seltazo.html5app.StoreActivity;

public class MainActivity extends StoreActivity {
}
