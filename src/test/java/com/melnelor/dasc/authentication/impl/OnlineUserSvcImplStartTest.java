/*
 * Boots the whole application with the login check scheduled every second and sign-on calls aimed
 * at localhost port 1. The test then checks three things: the scheduled job ran under a ShedLock
 * lock named check-login, the failing checks left the online row in place, and forceLogout raised
 * BusinessException.
 */
package com.melnelor.dasc.authentication.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.melnelor.bdf.base.common.exception.BusinessException;
import com.melnelor.dcc.security.auth.api.CurrentAction;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest(properties = {"dasc.login.checkLoginStatus.schedule=* * * * * ?", "dasc.sso.clientCallServerUrlPrefix=http://localhost:1"})
class OnlineUserSvcImplStartTest {

    @Autowired
    OnlineUserSvcImpl svc;

    @Autowired
    JdbcTemplate jdbc;

    @Test
    void scheduleRunsCheckUnderLockAndFailuresKeepRows() throws InterruptedException {
        jdbc.update("insert into online_user(guid, loginname, ticket) values (?, ?, ?)", "g1", "zs", "t1");
        // Waiting 2.5 seconds lets the every-second schedule fire at least twice. ShedLock still
        // keeps a single shedlock row per lock name, so exactly one name is expected.
        Thread.sleep(2500);
        assertEquals(List.of("check-login"), jdbc.queryForList("select name from shedlock", String.class));
        assertEquals(List.of("t1"), jdbc.queryForList("select ticket from online_user", String.class));
        assertThrows(BusinessException.class, () -> svc.forceLogout(new CurrentAction(), "g1"));
    }
}
