// Stand-in for the Appnext Actions SDK, an ad service that no registry serves: only what AppSide calls.
package com.appnext.actionssdk.callback;

public interface OnAppClicked {
    void appClicked();
}
