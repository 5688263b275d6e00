package com.obridex.security;

import org.springframework.boot.jackson.autoconfigure.JsonMapperBuilderCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.cfg.ConstructorDetector;
import tools.jackson.databind.cfg.DateTimeFeature;
import tools.jackson.databind.introspect.DefaultAccessorNamingStrategy;
import tools.jackson.databind.json.JsonMapper;

/**
 * Customizes the JSON mapper used at the HTTP boundary: only explicitly
 * annotated creators are used for construction, accessor names are accepted
 * regardless of the case of their first character, dates are not written as
 * timestamps, and unknown properties or nulls for primitives do not fail
 * deserialization.
 */
@Configuration
public class AceJacksonConfig {

    /**
     * Applied on top of Spring Boot's auto-configured mapper, so other customizers still run.
     */
    @Bean
    public JsonMapperBuilderCustomizer aceJsonMapperBuilderCustomizer() {

        // EXPLICIT_ONLY with required annotation means types without an annotated creator cannot
        // be built through a constructor.
        return builder -> builder
                .constructorDetector(
                        ConstructorDetector.EXPLICIT_ONLY.withRequireAnnotation(true)
                )
                .accessorNaming(new DefaultAccessorNamingStrategy.Provider()
                        .withFirstCharAcceptance(true, true))
                .disable(DateTimeFeature.WRITE_DATES_AS_TIMESTAMPS)
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                .disable(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES);

    }

}
