create table shedlock(name varchar(64) primary key, lock_until timestamp, locked_at timestamp, locked_by varchar(255));
create table audit_log(id bigint auto_increment primary key, login_name varchar(64), original_login_name varchar(64),
    resource_identity varchar(64), resource_name varchar(255), success boolean, result varchar(255), app_identity varchar(64),
    start_time timestamp, finish_time timestamp, remote_host varchar(255), remote_ip varchar(64), uri varchar(255), severity varchar(16));
