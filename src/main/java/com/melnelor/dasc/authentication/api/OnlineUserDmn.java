/*
 * Spring Data JPA repository of online_user rows, one per sign-on ticket, combining derived
 * queries, JPQL and default helper methods.
 */
package com.melnelor.dasc.authentication.api;

import com.melnelor.dcc.security.api.authentication.LoginUser;
import com.melnelor.dcc.security.api.authentication.LoginUserDTO;

import java.util.UUID;

import org.springframework.beans.BeanUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface OnlineUserDmn extends JpaRepository<LoginUser, String> {

    @Query("from LoginUser where loginname = ?1 and ticket = ?2")
    LoginUser getByLoginNameAndTicket(String loginname, String ticket);

    /**
     * Copies same-named properties from the DTO and then assigns a random UUID guid, so each call
     * adds a row instead of overwriting one.
     */
    default LoginUser save(LoginUserDTO loginUserDTO) {
        LoginUser loginUser = new LoginUser();
        BeanUtils.copyProperties(loginUserDTO, loginUser);
        loginUser.setGuid(UUID.randomUUID().toString());
        return save(loginUser);
    }

    void deleteByLoginnameAndTicket(String loginname, String ticket);

    /**
     * Pages are zero-based, so page(0, 20) gives the first twenty rows; PageRequest.of rejects a
     * negative page or a size below one.
     */
    default Page<LoginUser> page(int page, int size) {
        return findAll(PageRequest.of(page, size));
    }

    LoginUser getByTicket(String ticket);

    LoginUser getByGuid(String guid);

    void deleteByGuid(String guid);

    /**
     * Keeps only the given ticket: with rows zs/t2 and zs/t3, ticket t3 deletes t2, and a row
     * whose ticket is null stays.
     */
    @Modifying
    @Query("delete from LoginUser where loginname = ?1 and ticket <> ?2")
    void deleteByLoginnameAndTicketNotIn(String loginname, String ticket);
}
