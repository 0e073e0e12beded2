// Stand-in for the campaigns SDK's screen (inbox or one message): an empty activity; what it shows is in the intent that started it.
package com.helpshift.campaigns.activities;

import android.app.Activity;

public class ParentActivity extends Activity {
}
