package com.melnelor.dcc.security.api.authentication;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A user logged in through single sign-on: one row a login ticket.
 */
@Getter
@Setter
@Entity
@Table(name = "online_user")
public class LoginUser extends LoginUserDTO {

    @Id
    private String guid;
}
