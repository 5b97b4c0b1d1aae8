/*
 * Starts the Spring Boot application with scheduling and ShedLock enabled, so only one instance
 * sharing the database runs a locked scheduled task at a time, holding its lock at most thirty
 * minutes by default.
 */
package com.melnelor;

import javax.sql.DataSource;

import net.javacrumbs.shedlock.core.LockProvider;
import net.javacrumbs.shedlock.provider.jdbctemplate.JdbcTemplateLockProvider;
import net.javacrumbs.shedlock.spring.annotation.EnableSchedulerLock;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
@EnableSchedulerLock(defaultLockAtMostFor = "PT30M")
public class Application {

    public static void main(String[] args) {
        SpringApplication.run(Application.class, args);
    }

    @Bean
    public LockProvider lockProvider(DataSource dataSource) {
        // Locks are kept as rows of the shedlock table in this DataSource.
        return new JdbcTemplateLockProvider(dataSource);
    }
}
