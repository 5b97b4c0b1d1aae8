/*
 * Integration tests of OnlineUserSvcImpl against the database and an SsoServer started in the same
 * JVM whose tickets live sixty seconds. Each test begins with empty online_user and audit_log
 * tables and an account table holding only zs and ls, then drives the service and compares table
 * contents as text.
 */
package com.melnelor.dasc.authentication.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.melnelor.bdf.base.common.exception.BusinessException;
import com.melnelor.dcc.security.auth.api.CurrentAction;

import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.util.ReflectionTestUtils;

import sso.SsoServer;

/**
 * A schedule of "-" disables the Spring cron trigger, so checkLoginStatus runs only when a test
 * calls it.
 */
@SpringBootTest(properties = "dasc.login.checkLoginStatus.schedule=-")
class OnlineUserSvcImplTest {

    static String prefix;

    @Autowired
    OnlineUserSvcImpl svc;

    @Autowired
    JdbcTemplate jdbc;

    @DynamicPropertySource
    static void sso(DynamicPropertyRegistry registry) throws IOException {
        prefix = "http://localhost:" + SsoServer.start(0, 60).getAddress().getPort() + "/dasc-sso";
        registry.add("dasc.sso.clientCallServerUrlPrefix", () -> prefix);
    }

    @BeforeEach
    void accounts() {
        // Clears rows from earlier tests so each assertion sees only this test's data.
        jdbc.batchUpdate("delete from online_user", "delete from audit_log", "delete from account");
        jdbc.update("insert into account(guid, login_name, user_name) values (?, ?, ?), (?, ?, ?)", "g1", "zs", "张三", "g2", "ls", "李四");
    }

    void login(String loginname, String ticket) {
        // Passes an empty agent login name, which the first test shows leaves the agent columns
        // null.
        svc.login(loginname, "", "host", "127.0.0.1", ticket);
    }

    String rows(String sql) {
        // Renders each row's values in column order, e.g. [[t2], [t3]], so expected strings follow
        // the select list.
        return jdbc.queryForList(sql).stream().map(Map::values).collect(Collectors.toList()).toString();
    }

    @Test
    void loginSavesNewTicketAndRefreshesKnownOne() {
        // With agent ls, the agent columns are filled from the ls account (g2, 李四).
        svc.login("zs", "ls", "host", "127.0.0.1", "t1");
        login("ls", "t2");
        String select = "select ticket, name, agent_loginname, agent_guid, agent_name, login_time > '2000-01-01' from online_user order by 1";
        assertEquals("[[t1, 张三, ls, g2, 李四, true], [t2, 李四, null, null, null, true]]", rows(select));
        // Moving every login_time to the epoch makes the next step visible: logging in again with
        // the known ticket t1 refreshes only t1's time and adds no row.
        jdbc.update("update online_user set login_time = ?", new Date(0));
        login("zs", "t1");
        assertEquals("[[t1, 张三, ls, g2, 李四, true], [t2, 李四, null, null, null, false]]", rows(select));
    }

    @Test
    void logoutAndDisplaceRemoveOnlyTheirRows() {
        login("zs", "t1");
        login("zs", "t2");
        login("zs", "t3");
        login("ls", "t4");
        // logout removes only the zs/t1 row.
        svc.logout("zs", "t1");
        assertEquals("[[t2], [t3], [t4]]", rows("select ticket from online_user order by 1"));
        // displace drops zs's other tickets but keeps t3 and ls's t4.
        svc.displace("zs", "t3");
        assertEquals("[[t3], [t4]]", rows("select ticket from online_user order by 1"));
    }

    @Test
    void invalidAuditsThenRemovesRow() {
        svc.login("zs", "ls", "host", "127.0.0.1", "t1");
        svc.invalid("t1", new Date());
        // The empty-looking columns hold single spaces, written for host, IP and URI.
        assertEquals("[[zs, ls, loginExpire, 登录过期自动注销, dasc, NORMAL,  ,  ,  ]]", rows("select login_name, original_login_name,"
                + " resource_identity, resource_name, app_identity, severity, remote_host, remote_ip, uri from audit_log"));
        assertEquals("[]", rows("select * from online_user"));
    }

    @Test
    void checkLoginStatusInvalidatesExpiredTickets() throws IOException {
        // Asks the stub server for a real ticket that stays live for sixty seconds; the ticket
        // expired is unknown to it and so reported as ended.
        String live = new String(new URL(prefix + "/login").openStream().readAllBytes());
        login("zs", live);
        login("ls", "expired");
        svc.checkLoginStatus();
        assertEquals("[[" + live + "]]", rows("select ticket from online_user"));
        // Only the invalidated ls login is audited.
        assertEquals("[[ls]]", rows("select login_name from audit_log"));
    }

    @Test
    void forceLogoutEndsLiveAndEndedTickets() throws IOException {
        String ticket = new String(new URL(prefix + "/login").openStream().readAllBytes());
        // The first two rounds force out the current row (the second after the server already
        // ended the ticket) and both set the result text; an unknown guid leaves the result null.
        for (String guid : new String[] {null, null, "unknown"}) {
            login("zs", ticket);
            CurrentAction action = new CurrentAction();
            svc.forceLogout(action, guid == null ? jdbc.queryForObject("select guid from online_user", String.class) : guid);
            assertEquals(guid == null ? "用户姓名:张三, 登录名:zs" : null, action.getResult());
        }
        // The bare prefix has no handler on the stub server, so the logout call fails and the row
        // must stay.
        ReflectionTestUtils.setField(svc, "forceLogoutUrl", prefix);
        assertThrows(BusinessException.class, () -> svc.forceLogout(new CurrentAction(), jdbc.queryForObject("select guid from online_user", String.class)));
        assertEquals("[[" + ticket + "]]", rows("select ticket from online_user"));
    }
}
