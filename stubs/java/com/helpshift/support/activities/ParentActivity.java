// Stand-in for the support module's screen (FAQs, section, question, conversation): an empty activity; what it shows is in the intent that started it.
package com.helpshift.support.activities;

import android.app.Activity;

public class ParentActivity extends Activity {
}
