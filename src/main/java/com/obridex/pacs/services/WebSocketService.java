package com.obridex.pacs.services;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Service;

/**
 * Pushes a payload to the STOMP subscribers of a destination such as {@code /topic/study}.
 */
@Service
public class WebSocketService {

	@Autowired
	private SimpMessagingTemplate simpMessagingTemplate;

	public void sendToWebSocket(Object payload, String destination) {
		// The payload goes through the template's message converters and is broadcast to every
		// current subscriber. With none subscribed, it is simply dropped.
		simpMessagingTemplate.convertAndSend(destination, payload);
	}
}
