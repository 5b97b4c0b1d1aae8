/*
 * Contract for recording one user action in the audit log with a severity.
 */
package com.melnelor.dasc.audit.api;

import com.melnelor.dcc.security.auth.api.CurrentAction;

public interface AuditSvc {

    void record(CurrentAction currentAction, String severityType);
}
