package com.atlassian.jira.service.services.file;

/* Stand-in for Jira's AbstractMessageHandlingService (stubs/): the base class of the mail-handler services; plug-ins
   only test service classes against it. */
public abstract class AbstractMessageHandlingService {
}
