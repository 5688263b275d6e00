/*
 * Empty REST controller with cross-origin access enabled; it maps no endpoints.
 */
package com.obridex.realtime.controller;

import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RestController;

@CrossOrigin
@RestController
public class NewStudyController {

}
