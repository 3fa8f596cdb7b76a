/*
 * Publishes IssueAttachmentService as a proxy, so calls made through it first pass the parameter
 * validation interceptor. The implementation is built here by hand from the injected Jira and
 * plugin components and wrapped by a ProxyFactoryBean that names the interceptor bean. It is
 * marked primary, so injection by the service type receives the proxy. The interceptor is declared
 * as its own bean below so the factory can find it by name.
 */
package com.norvonex.jira.attachcategory.spring;

import com.atlassian.jira.bc.issue.attachment.AttachmentService;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.norvonex.jira.attachcategory.ao.service.UserSettingsService;
import com.norvonex.jira.attachcategory.attachment.AttachmentArchiveService;
import com.norvonex.jira.attachcategory.attachment.IssueAttachmentService;
import com.norvonex.jira.attachcategory.attachment.IssueAttachmentServiceImpl;
import com.norvonex.jira.attachcategory.attachment.SmartAttachmentManager;
import com.norvonex.jira.attachcategory.cache.AttachmentsCache;
import com.norvonex.jira.attachcategory.document.DocumentManager;
import com.norvonex.jira.attachcategory.manager.SmartPermissionManager;
import com.norvonex.jira.attachcategory.scheme.CategoryFilterService;
import com.norvonex.jira.attachcategory.scheme.SchemeCategoryManager;
import com.norvonex.jira.attachcategory.util.JsonSerializer;

import org.springframework.aop.framework.ProxyFactoryBean;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

@Configuration
public class ServiceMethodValidationConfig {

    // the type it makes is declared, so that a lookup of another bean by type does not build it (and what it needs) early
    @Bean
    @Primary
    @SuppressWarnings("unchecked")
    public FactoryBean<IssueAttachmentService> proxyBeforeFactoryBean(@ComponentImport AttachmentManager attachmentManager,
                                                   @JiraImport AttachmentService attachmentService,
                                                   AttachmentArchiveService attachmentArchiveService,
                                                   AttachmentsCache attachmentsCache,
                                                   SchemeCategoryManager schemeCategoryManager,
                                                   SmartAttachmentManager smartAttachmentManager,
                                                   DocumentManager documentManager,
                                                   SmartPermissionManager smartPermissionManager,
                                                   CategoryFilterService categoryFilterService,
                                                   UserSettingsService userSettingsService,
                                                   JsonSerializer jsonSerializer) {

        // The target is created with new instead of being taken from the context, so only the
        // proxy is exposed as a bean. The arguments follow the order of the
        // IssueAttachmentServiceImpl constructor.
        IssueAttachmentService target = new IssueAttachmentServiceImpl(attachmentService, attachmentManager, attachmentsCache,
                attachmentArchiveService, schemeCategoryManager, smartAttachmentManager, documentManager,
                smartPermissionManager, categoryFilterService, userSettingsService, jsonSerializer);

        ProxyFactoryBean proxyFactoryBean = new ProxyFactoryBean();
        proxyFactoryBean.setTarget(target);
        // Proxies the class itself through a generated subclass rather than only the interface, so
        // the result can also be cast to the implementation class. Final methods are not
        // intercepted by such a proxy.
        proxyFactoryBean.setProxyTargetClass(true);
        // The interceptor is resolved by bean name when the proxy is created, so this string must
        // match the parameterValidatorBean method name below, or the lookup fails.
        proxyFactoryBean.setInterceptorNames("parameterValidatorBean");
        // The raw cast lets ProxyFactoryBean, which is a FactoryBean of Object, be returned under
        // the typed signature; the suppressed warning covers this cast.
        return (FactoryBean) proxyFactoryBean;
    }

    @Bean
    public ParameterValidatorBean parameterValidatorBean() {
        return new ParameterValidatorBean();
    }
}
