/*
 * JPA entity on the account table, keyed by guid; Lombok adds accessors, equals and hashCode.
 */
package com.melnelor.dcc.security.api.account;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Entity
@Table(name = "account")
public class User {

    @Id
    private String guid;

    private String loginName;

    private String userName;
}
