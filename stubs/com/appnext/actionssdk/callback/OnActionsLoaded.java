// Stand-in for the Appnext Actions SDK, an ad service that no registry serves: only what AppSide calls.
package com.appnext.actionssdk.callback;

import java.util.ArrayList;

import com.appnext.actionssdk.ActionData;

public interface OnActionsLoaded {
    void onActionsLoaded(ArrayList<ActionData> actions);
}
