package android.support.v7.app;

import android.app.Activity;

/**
 * Stand-in for the support library's ActionBarActivity (appcompat-v7 is not served): the
 * framework Activity, whose theme gives the action bar.
 */
public class ActionBarActivity extends Activity {
}
