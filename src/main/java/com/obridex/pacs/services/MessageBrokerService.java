/*
 * Thin Spring service that passes queue sends and waiting-count lookups, by queue name, straight
 * to LocalQueueService without adding logic of its own.
 */
package com.obridex.pacs.services;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MessageBrokerService {

	private static final Logger LOG = LoggerFactory.getLogger(MessageBrokerService.class);

	@Autowired
	private LocalQueueService localQueueService;

	public void sendMessage(String qName, Object toSend) {
		localQueueService.send(qName, toSend);
	}

	public Integer getQueueMessageCount(String queueName){
		return localQueueService.getWaitingCount(queueName);
	}
}
