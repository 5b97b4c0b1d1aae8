/*
 * Lombok @Data bean for one user action; AuditSvcImpl copies every field except needLog into
 * audit_log.
 */
package com.melnelor.dcc.security.auth.api;

import java.util.Date;

import lombok.Data;

/**
 * One action of a user, as the audit records it.
 */
@Data
public class CurrentAction {

    private String currentUserLoginName;

    private String originalUserLoginName;

    private String resourceIdentity;

    private String resourceName;

    /**
     * This is a primitive, so an action whose success is never set is recorded as false.
     */
    private boolean success;

    private String result;

    private String appIdentity;

    private Date startTime;

    private Date finishTime;

    private boolean needLog;

    private String remoteHost;

    private String remoteIp;

    private String uri;
}
