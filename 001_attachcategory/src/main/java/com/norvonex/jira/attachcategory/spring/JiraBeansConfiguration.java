/*
 * Exposes Jira's MimeSniffingKit as a Spring bean, built from the application properties and a new
 * HostileExtensionDetector, so plugin classes can have it injected.
 */
package com.norvonex.jira.attachcategory.spring;

import com.atlassian.http.mime.HostileExtensionDetector;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.web.servlet.MimeSniffingKit;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class JiraBeansConfiguration {
    @Bean
    public MimeSniffingKit createMimeSniffingKit() {
        // Read from ComponentAccessor at the moment the bean is created.
        final ApplicationProperties applicationProperties = ComponentAccessor.getApplicationProperties();
        return new MimeSniffingKit(applicationProperties, new HostileExtensionDetector());
    }
}
