// Stand-in for the Appnext Actions SDK, an ad service that no registry serves: only what AppSide calls.
package com.appnext.actionssdk;

/**
 * One action: the param that names it, the name shown to the user and its expiry in epoch seconds.
 */
public class ActionData {

    private String actionParam;
    private String actionName;
    private long expire;

    public String getActionParam() {
        return actionParam;
    }

    public String getActionName() {
        return actionName;
    }

    public long getExpire() {
        return expire;
    }
}
