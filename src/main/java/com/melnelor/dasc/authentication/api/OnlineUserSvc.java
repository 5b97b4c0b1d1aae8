/*
 * Contract to check online users' login status and to force one logout by row guid.
 */
package com.melnelor.dasc.authentication.api;

import com.melnelor.dcc.security.auth.api.CurrentAction;

public interface OnlineUserSvc {

    void checkLoginStatus();

    void forceLogout(CurrentAction currentAction, String loginUserGuid);
}
