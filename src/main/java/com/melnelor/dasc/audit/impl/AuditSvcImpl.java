/*
 * Saves each CurrentAction as one audit_log row through JdbcTemplate, with the severity passed
 * alongside.
 */
package com.melnelor.dasc.audit.impl;

import com.melnelor.dasc.audit.api.AuditSvc;
import com.melnelor.dcc.security.auth.api.CurrentAction;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class AuditSvcImpl implements AuditSvc {

    @Autowired
    JdbcTemplate jdbcTemplate;

    @Override
    public void record(CurrentAction a, String severityType) {
        // Placeholders bind by position, so the column list and the getter order must change
        // together; needLog is not written, and AuditLogServerity.NORMAL.getType() is stored as
        // the text NORMAL.
        jdbcTemplate.update("insert into audit_log(login_name, original_login_name, resource_identity, resource_name, success, result,"
                + " app_identity, start_time, finish_time, remote_host, remote_ip, uri, severity) values (?,?,?,?,?,?,?,?,?,?,?,?,?)",
                a.getCurrentUserLoginName(), a.getOriginalUserLoginName(), a.getResourceIdentity(), a.getResourceName(), a.isSuccess(),
                a.getResult(), a.getAppIdentity(), a.getStartTime(), a.getFinishTime(), a.getRemoteHost(), a.getRemoteIp(), a.getUri(),
                severityType);
    }
}
