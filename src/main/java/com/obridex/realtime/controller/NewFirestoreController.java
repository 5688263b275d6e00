/*
 * Serves REST endpoints over the locally stored online users. One endpoint returns every stored
 * user, and the other runs OnlineUserSyncService on demand. The constructor reads the institute
 * name and the approach flag from VariableFactoryService once, when the bean is created.
 */
package com.obridex.realtime.controller;

import com.obridex.pacs.entities.OnlineUser;
import com.obridex.pacs.repo.OnlineUserRepository;
import com.obridex.pacs.services.OnlineUserSyncService;
import com.obridex.pacs.services.StudyService;
import com.obridex.pacs.services.VariableFactoryService;
import com.obridex.realtime.service.FirebaseService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@CrossOrigin

@RestController
public class NewFirestoreController {
    /**
     * Captured once in the constructor, so later changes in VariableFactoryService are not seen
     * here.
     */
    final String institute;
    final boolean isNewApproach;
    private final FirebaseService firebaseService;
    private final StudyService studyService;
    private final VariableFactoryService variableFactoryService;

    private static final Logger LOG = LoggerFactory.getLogger(NewFirestoreController.class);
    private final OnlineUserRepository onlineUserRepository;
    private final OnlineUserSyncService onlineUserSyncService;

    public NewFirestoreController(VariableFactoryService variableFactoryService, @Autowired FirebaseService firebaseService, @Autowired StudyService studyService, @Autowired OnlineUserRepository onlineUserRepository, @Autowired OnlineUserSyncService onlineUserSyncService) {
        LOG.info("Initializing NewFirestoreController isInit:{}, isOnlineAllowed:{}", variableFactoryService.isInit(), variableFactoryService.isOnlineAllowed());
        this.firebaseService = firebaseService;
        this.studyService = studyService;
        this.variableFactoryService = variableFactoryService;
        this.institute = variableFactoryService.getInstituteNameCaps();
        isNewApproach = variableFactoryService.isNewApproach();
        this.onlineUserRepository = onlineUserRepository;
        this.onlineUserSyncService = onlineUserSyncService;
        LOG.info("Initialized NewFirestoreController: " + this.institute);
    }

    /**
     * The {force} path segment is bound to no parameter, so any value returns the same stored
     * list; refreshing the list is done through /refreshonlineusers.
     */
    @GetMapping("/getradiologistlist/{force}")
    public List<OnlineUser> getOnlineUsers() {

        return onlineUserRepository.findAll();
    }

    /** Runs the online user sync on demand. */
    @GetMapping("/refreshonlineusers")
    public String refreshOnlineUsers() {
        try {
            // Only the exception message is logged, and the caller gets a fixed string in a normal
            // response instead of an error status.
            onlineUserSyncService.sync();
            return "done";
        } catch (Exception e) {
            LOG.error("Online user refresh failed: {}", e.getMessage());
            return "Some error occurred";
        }
    }

}
