package com.melnelor.dcc.security.api.authentication;

import java.util.Date;

import javax.persistence.MappedSuperclass;

import lombok.Data;

/**
 * The values an online-user row is saved from; {@link LoginUser} is the row.
 */
@Data
@MappedSuperclass
public class LoginUserDTO {

    private String loginname;

    private String name;

    private String agentLoginname;

    private String agentGuid;

    private String agentName;

    private String remoteHost;

    private String remoteIp;

    private Date loginTime;

    private String ticket;
}
