// Stand-in for the HTML5 runtime's entry activity (a host program not available here): a plain Activity.
package io.dcloud;

import android.app.Activity;

public class PandoraEntryActivity extends Activity {
}
