/*
 * getType returns the constant's name, so NORMAL gives the text NORMAL.
 */
package com.melnelor.dcc.security.auditLog;

public enum AuditLogServerity {

    NORMAL;

    public String getType() {
        return name();
    }
}
