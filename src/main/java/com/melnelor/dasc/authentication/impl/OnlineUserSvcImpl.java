/*
 * Keeps the table of online logins for single sign-on in step with the sign-on server. Login adds
 * or refreshes a row keyed by login name and ticket, and logout or displace delete rows. A
 * scheduled job sends the stored tickets to the server in batches and removes each ticket the
 * server reports as expired, writing an audit record first. forceLogout deletes one row and asks
 * the server to end that ticket. Rows are stored through onlineUserDmn, users are loaded through
 * userDmn, audits go through auditSvc, and the class-level transaction wraps each public method.
 */
package com.melnelor.dasc.authentication.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melnelor.bdf.base.common.exception.BusinessException;
import com.melnelor.bdf.util.base.BeanUtil;
import com.melnelor.bdf.util.base.JsonUtil;
import com.melnelor.bdf.util.base.StringUtil;
import com.melnelor.dasc.account.api.UserDmn;
import com.melnelor.dasc.audit.api.AuditSvc;
import com.melnelor.dasc.authentication.api.OnlineUserDmn;
import com.melnelor.dasc.authentication.api.OnlineUserSvc;
import com.melnelor.dasc.helper.authentication.cas.httpcomponent.HttpClientUtil;
import com.melnelor.dcc.security.api.account.User;
import com.melnelor.dcc.security.api.authentication.LoginUser;
import com.melnelor.dcc.security.api.authentication.LoginUserDTO;
import com.melnelor.dcc.security.auditLog.AuditLogServerity;
import com.melnelor.dcc.security.auth.api.CurrentAction;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.transaction.Transactional;

import net.javacrumbs.shedlock.core.SchedulerLock;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service("onlineUserSupplier")
@Transactional
public class OnlineUserSvcImpl implements OnlineUserSvc {

    Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Form parameter name that carries the single ticket sent to the forceLogout endpoint.
     */
    private String REQUEST_PARAM_FORCE_LOGOUT = "ticket";

    /**
     * Form parameter name that carries the JSON array of tickets sent to the expireCheck endpoint.
     */
    private String REQUEST_PARAM_EXPIRE_VALIDATE = "tickets";

    /**
     * Keys read from the JSON object the server returns to forceLogout.
     */
    private String RESPONSE_MESSAGE = "message";

    private String RESPONSE_STATUS = "status";

    /**
     * Server message meaning the ticket has already ended; forceLogout treats it as success even
     * when the status is not "success".
     */
    private String SPECIAL_ERROR = "用户已注销或已超期自动注销";

    /**
     * Resource identity and display name put on the audit record that invalid writes for an
     * expired login.
     */
    public static final String LOGIN_EXPIRE="loginExpire";

    public static final String LOGIN_EXPIRE_MSG="登录过期自动注销";


    /**
     * Batch size for the expiry check: each page of this many rows becomes one HTTP request.
     */
    private static int MAX_VALIDATION = 999;


    /**
     * Both endpoints share the configured prefix and differ only in their last path segment.
     */
    @Value("${dasc.sso.clientCallServerUrlPrefix}/forceLogout")
    private String forceLogoutUrl;

    @Value("${dasc.sso.clientCallServerUrlPrefix}/expireCheck")
    private String expireCheckUrl;

    @Value("${dist.dasc.app.identity}")
    private String appIdentity;

    /**
     * Defaults to false, so the scheduled check returns at once unless the property is set.
     */
    @Value("${dasc.login.checkLoginStatus.enabled:false}")
    private boolean enableCheck;

    @Autowired
    OnlineUserDmn onlineUserDmn;

    @Autowired
    UserDmn userDmn;

    @Autowired
    AuditSvc auditSvc;

    /**
     * Needs loginname to resolve to a user, because its name is read for new rows. A repeated call
     * with the same name and ticket only moves the login time of the existing row and creates no
     * duplicate.
     */
    public void login(String loginname, String agentUserLoginname, String remoteHost, String remoteIp, String ticket){
        log.debug("user [{}]/[{}] logged in : remoteHost=[{}], remoteIp=[{}], ticket=[{}]", loginname, agentUserLoginname, remoteHost, remoteIp, ticket);
        User user = userDmn.loadUserByLoginName(loginname);
        LoginUser loginUser = onlineUserDmn.getByLoginNameAndTicket(loginname, ticket);
        if(loginUser == null){
            LoginUserDTO loginUserDTO = new LoginUserDTO();
            loginUserDTO.setLoginname(loginname);
            loginUserDTO.setName(user.getUserName());
            // Agent fields are filled only when an agent login name is given; otherwise they stay
            // unset.
            if(!StringUtil.isEmpty(agentUserLoginname)){
                User  agent = userDmn.loadUserByLoginName(agentUserLoginname);
                loginUserDTO.setAgentLoginname(agentUserLoginname);
                loginUserDTO.setAgentGuid(agent.getGuid());
                loginUserDTO.setAgentName(agent.getUserName());
            }
            loginUserDTO.setRemoteHost(remoteHost);
            loginUserDTO.setRemoteIp(remoteIp);
            loginUserDTO.setLoginTime(new Date());
            loginUserDTO.setTicket(ticket);
            onlineUserDmn.save(loginUserDTO);
        }else{
            // The new time is only set on the loaded object here; no save call follows in this
            // method.
            loginUser.setLoginTime(new Date());
        }

    }

    /**
     * Removes only the row that matches both name and ticket, so the same user's other sessions
     * stay.
     */
    public void logout(String loginname, String ticket){
        log.debug("user [{}] logged out : ticket=[{}]", loginname, ticket);
        onlineUserDmn.deleteByLoginnameAndTicket(loginname, ticket);
    }

    @Override
    @Scheduled(cron = "${dasc.login.checkLoginStatus.schedule:0 0/5 * * * ?}")
    @SchedulerLock(name = "check-login", lockAtLeastFor = 0)
    @Transactional
    public void checkLoginStatus(){
        //配置：dasc.login.checkLoginStatus.enabled=true/false
        if(!enableCheck) return;

        // Ceiling division: 2000 rows give (2000 + 998) / 999 = 3 groups, so pages 2, 1 and 0 are
        // checked. Zero rows give 0 groups, and the loop does not run.
        long total = onlineUserDmn.count();
        long groups = (total + MAX_VALIDATION - 1) / MAX_VALIDATION;
        log.info("check login status of online users : {}", total);
        // Last group first, so removed rows don't shift the groups still to come.
        for (int i = (int) groups - 1; i >= 0; i--) {
            log.debug("process login user status group {}/{}", i + 1, groups);
            Page<LoginUser> users = onlineUserDmn.page(i, MAX_VALIDATION);
            Map<String, String> params = new HashMap<>(1);
            // Sends only the ticket property of each row on this page, encoded as a JSON array of
            // strings.
            params.put(REQUEST_PARAM_EXPIRE_VALIDATE, JSON.toJSONString(BeanUtil.copyPropertyToList(users.getContent(), String.class, "ticket")));
            try (CloseableHttpResponse response = HttpClientUtil.post(this.expireCheckUrl, params)) {
                // On a non-200 reply the group is logged and skipped, and its rows wait for the
                // next scheduled run.
                if (response.getStatusLine().getStatusCode() == 200) {
                    String result = HttpClientUtil.getResult(response);
                    // The reply must be a JSON array of expired tickets; each element is cast to
                    // String and passed to invalid.
                    if (JsonUtil.isArray(result)) {
                        JSONArray tickets = JSON.parseArray(result);
                        log.debug("expired login number of group {} : {}", i + 1, tickets.size());
                        for (Object ticket : tickets) {
                            this.invalid((String) ticket, new Date());
                        }
                        // Waits one second before the next group, and only after a group that
                        // returned a valid array.
                        TimeUnit.SECONDS.sleep(1);//pause after every group of 999 users
                    } else {
                        log.error("check login status error, response of url={} is not json array, make sure you are using dasc-sso : \n{}", this.expireCheckUrl, result);
                    }
                } else {
                    log.error("check login status error, make sure you are using dasc-sso ：\nurl={}\nstatus={}\ncontent={}", this.expireCheckUrl, response.getStatusLine().getStatusCode(), HttpClientUtil.getResult(response));
                }
            } catch (Exception e) {
                // Any failure in one group is logged, and the loop goes on to the remaining
                // groups.
                log.error(String.format("check login status failed ：%s", e.getMessage()), e);
            }
        }
    }

    /**
     * A ticket with no stored row returns without writing an audit, so an expired ticket reported
     * twice is audited only once. The audit names the user and the agent as the original user
     * before the row is deleted.
     */
    public void invalid(String ticket, Date startTime) {
        LoginUser onlineUser = onlineUserDmn.getByTicket(ticket);
        if(onlineUser == null) return;
        log.debug("login of user [{}] has been expired", onlineUser.getLoginname());
        //记录审计
        CurrentAction currentAction=new CurrentAction();
        currentAction.setCurrentUserLoginName(onlineUser.getLoginname());
        currentAction.setOriginalUserLoginName(onlineUser.getAgentLoginname());
        currentAction.setResourceIdentity(LOGIN_EXPIRE);
        currentAction.setResourceName(LOGIN_EXPIRE_MSG);
        currentAction.setSuccess(true);
        currentAction.setResult(null);
        currentAction.setAppIdentity(appIdentity);
        currentAction.setStartTime(startTime);
        currentAction.setFinishTime(new Date());
        currentAction.setNeedLog(true);
        // With no request behind this action, host, IP and URI are set to a single space instead
        // of real values.
        currentAction.setRemoteHost(" ");
        currentAction.setRemoteIp(" ");
        currentAction.setUri(" ");
        auditSvc.record(currentAction, AuditLogServerity.NORMAL.getType());

        onlineUserDmn.deleteByGuid(onlineUser.getGuid());
    }

    /**
     * Deletes through onlineUserDmn by login name and ticket, using a different query from the one
     * logout uses.
     */
    public void displace(String loginName, String ticket) {
        onlineUserDmn.deleteByLoginnameAndTicketNotIn(loginName, ticket);
    }

    @Override
    public void forceLogout(CurrentAction currentAction, String loginUserGuid) {
        // An unknown guid does nothing: no row is deleted and no request is sent.
        LoginUser loginUser = onlineUserDmn.getByGuid(loginUserGuid);
        if(loginUser != null){
            // The local session row is removed before the server is called; a failure rolls it back.
            onlineUserDmn.deleteByGuid(loginUserGuid);
            log.debug("sending request to force user to logout: {}", forceLogoutUrl);
            Map<String, String> params = new HashMap<>(1);
            params.put(REQUEST_PARAM_FORCE_LOGOUT, loginUser.getTicket());
            try (CloseableHttpResponse response = HttpClientUtil.post(forceLogoutUrl, params)) {
                if (response.getStatusLine().getStatusCode() == 200) {
                    String result = HttpClientUtil.getResult(response);
                    JSONObject json = JSON.parseObject(result);
                    String responseMessage = json.getString(RESPONSE_MESSAGE);
                    String responseStringStatus = json.getString(RESPONSE_STATUS);
                    // A status of "success" becomes 200, and anything else becomes 500, even when
                    // the message matches SPECIAL_ERROR.
                    int statusCode = getStatus(responseStringStatus);
                    // 用户已注销或已超期自动注销时不视为出错
                    if (statusCode != 200 && !StringUtil.equals(SPECIAL_ERROR, responseMessage)) {
                        throw new BusinessException("强制用户退出出错：{0}", responseMessage);
                    }
                    // The caller's audit action gets the person's name and login name as its
                    // result, but only after the server accepts the request.
                    currentAction.setResult("用户姓名:" + loginUser.getName() + ", 登录名:" + loginUser.getLoginname());
                } else {
                    throw new BusinessException("强制用户退出出错：{0}", response.getStatusLine());
                }
            } catch (Exception e) {
                // Every failure inside the try, including the BusinessExceptions thrown above,
                // leaves as a new BusinessException that carries the original message.
                throw new BusinessException(e, e.getMessage());
            }

        }
    }

    /**
     * 根据响应的状态返回对应的状态码
     * @param responseStringStatus
     * @return int
     */
    private int getStatus(String responseStringStatus) {
        // Only the exact string "success" maps to 200; null, "fail" or any other value gives 500.
        if(StringUtil.equals(responseStringStatus, "success")) {
            return 200;
        }
        return 500;
    }
}
