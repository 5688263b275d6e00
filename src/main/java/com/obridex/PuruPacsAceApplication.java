package com.obridex;

import com.obridex.pacs.server.DicomServer;
import com.obridex.pacs.services.ProcessDicomFileFromDBService;
import com.obridex.pacs.services.SlackService;
import com.obridex.pacs.services.VariableFactoryService;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import javafx.application.Application;
import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * JavaFX + Spring Boot entry point.
 *
 * <p>Spring Boot owns the context and the DICOM servers; JavaFX ({@link javafx.application.Application})
 * owns the UI:
 * <ul>
 *   <li>{@link #init()} starts the Spring context, then {@link #start(Stage)} hands the primary
 *       {@link Stage} to Spring as a {@link StageReadyEvent}.</li>
 *   <li>{@link #stop()} closes the Spring context and quits JavaFX.</li>
 * </ul>
 */
@SpringBootApplication
@EnableScheduling
public class PuruPacsAceApplication extends Application {

    private static final Logger LOG = LoggerFactory.getLogger(PuruPacsAceApplication.class);

    private ConfigurableApplicationContext applicationContext;

    @Autowired
    SlackService slackService;

	@Override
	public void init() throws Exception {
		// Runs off the JavaFX thread while the preloader is shown, so the whole Spring startup,
		// including the DICOM servers, happens behind the splash.
		applicationContext = new SpringApplicationBuilder(PuruPacsAceApplication.class).run();
	}

	@Override
	public void stop() throws Exception {
		// The context is closed first so its beans shut down, then System.exit ends the JVM even
		// if non-daemon threads are still running.
		applicationContext.close();
		Platform.exit();
		System.exit(0);
	}

    @Override
    public void start(Stage stage) throws Exception {
        // The stage is handed over as an event so a Spring listener can build the UI with injected
        // beans.
        applicationContext.publishEvent(new StageReadyEvent(stage, getHostServices()));
    }

    /**
     * Carries the primary {@link Stage} into the Spring context so the UI bootstrapper can build the
     * scene and controller. Carries {@link HostServices} so the UI can open external links.
     */
    public class StageReadyEvent extends ApplicationEvent {
        private final transient HostServices hostServices;

        public StageReadyEvent(Stage stage, HostServices hostServices) {
            super(stage);
            this.hostServices = hostServices;
        }

        public HostServices getHostServices() {
            return hostServices;
        }

        public Stage getStage() {
            return ((Stage) getSource());
        }
    }

    @Bean
    public Map<String, DicomServer> dicomServers(@Autowired VariableFactoryService variableFactoryService,
			@Autowired ProcessDicomFileFromDBService processDicomFileFromDBService)
			throws UnknownHostException {

        // Each comma-separated entry is one port; blank entries are skipped, so "104," starts a
        // single server.
        String[] dicomServerPort = variableFactoryService.getDicomPortCSV().split(",");
        Map<String, DicomServer> dicomServers = new HashMap<String, DicomServer>();
        try {
            InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            // The listeners bind to every address, so a host name that does not resolve stops none of them.
            LOG.warn("Host name does not resolve: {}", e.getMessage());
        }

        // Every port is tried on its own, so a bad number or a failed bind is logged and the
        // remaining ports still start.
        for (String portString : dicomServerPort) {
            try {
                if (!portString.isBlank()) {
                    Integer port = Integer.valueOf(portString.trim());
                    // Map keys look like "DICOM_SERVER_AT_104"; if the same port appears twice,
                    // the second server replaces the first entry.
                    dicomServers.put("DICOM_SERVER_AT_" + port,
							DicomServer.init(null, port, variableFactoryService, slackService, processDicomFileFromDBService));

                    // The startup message is sent once for each server that started, not once per
                    // run.
                    slackService.sendStartUpMessage();
                }
            } catch (Exception e) {
                System.err.println("Unable to start dicom server at: [" + portString + "]");
                LOG.error("Error Occurred", e);
            }
        }
        return dicomServers;
    }

}
