/*
 * Lists active users that carry the agency flag or the radiologist flag. Each query requires the
 * role flag and active to be true, and the entity ID is a String.
 */
package com.obridex.pacs.repo;

import com.obridex.pacs.entities.OnlineUser;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface OnlineUserRepository extends JpaRepository<OnlineUser, String> {
    List<OnlineUser> findAllByAgencyTrueAndActiveTrue();
    List<OnlineUser> findAllByRadiologistTrueAndActiveTrue();
}
