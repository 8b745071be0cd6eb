// Stand-in for the HTML5 runtime's plug-in base class (a host program not available here): it holds the
// application context that the runtime hands the feature.
package io.dcloud.common.DHInterface;

import android.content.Context;

public class StandardFeature {
    protected Context mApplicationContext;

    public void setApplicationContext(Context context) {
        mApplicationContext = context;
    }
}
