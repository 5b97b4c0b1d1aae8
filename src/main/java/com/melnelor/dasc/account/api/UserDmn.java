/*
 * Spring Data repository exposing only a lookup by login name; no match returns null and several
 * matches throw.
 */
package com.melnelor.dasc.account.api;

import com.melnelor.dcc.security.api.account.User;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.Repository;

public interface UserDmn extends Repository<User, String> {

    @Query("from User where loginName = ?1")
    User loadUserByLoginName(String loginName);
}
