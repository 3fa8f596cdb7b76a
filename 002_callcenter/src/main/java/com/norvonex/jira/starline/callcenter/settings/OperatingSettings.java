/*
 * Reads the call center's business configuration once, in the constructor, from the bundled
 * conf/general.xml. Lists become sets, and durations become milliseconds or seconds. Plain getters
 * return those stored values, while lookup getters resolve names into live Jira groups, projects,
 * custom fields and users on every call. Most lookup getters throw RuntimeException when the
 * target does not exist. Message getters fetch localized texts from I18nResolver at call time. An
 * IOException while loading is only logged, leaving the fields unset.
 */
package com.norvonex.jira.starline.callcenter.settings;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.sal.api.message.I18nResolver;
import com.google.common.base.Function;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OperatingSettings {

    private static final Logger log = LoggerFactory.getLogger(OperatingSettings.class);

    private String supportContext;
    private GroupManager groupManager;
    private String supportGroupName;
    private String supportGroupLeadsName;
    private String sipProperty;
    private ProjectManager projectManager;
    private I18nResolver i18nResolver;
    private String supportProjectKey;
    private CustomFieldManager customFieldManager;
    private String telephoneFieldName;
    private String clientSummaryFieldName;
    private UserManager userManager;
    private String robotName;

    private long operatorsRefreshTimeout;
    private long missedCallsRefreshTimeout;
    /**
     * A boxed Long returned as is by getMissedCallsPeriod, so it stays null if loading fails.
     */
    private Long missedCallsPeriod;

    private int lastCallsLimit;

    /**
     * Allowed phone number lengths, parsed from a comma-separated list.
     */
    private Set<Integer> phoneLengths;
    private Set<String> clientFields;
    private Set<String> notCopiedFieldNames;
    private Set<String> additionalNumberFields;

	public OperatingSettings(GroupManager groupManager, CustomFieldManager customFieldManager, ProjectManager projectManager,
                             I18nResolver i18nResolver, UserManager userManager) {
        this.groupManager = groupManager;
        this.customFieldManager = customFieldManager;
        this.projectManager = projectManager;
        this.i18nResolver = i18nResolver;
        this.userManager = userManager;
        try {
            // Unlike ConnectionSettings, there is no external override; only the classpath copy is
            // read.
            InputStream propertyStream = this.getClass().getClassLoader().getResourceAsStream("conf/general.xml");
            Properties properties = new Properties();
            properties.loadFromXML(propertyStream);
            supportContext = properties.getProperty("support.context").trim();
            supportGroupName = properties.getProperty("support.group").trim();
            supportGroupLeadsName = properties.getProperty("support.group.leads").trim();
            // The configured key gets the "jira.meta." prefix, so a value of "sip" is stored as
            // "jira.meta.sip".
            sipProperty = "jira.meta." + properties.getProperty("support.sipproperty").trim();
            clientSummaryFieldName = properties.getProperty("client.summary").trim();
            telephoneFieldName = properties.getProperty("callcenter.support.fieldname").trim();
            clientFields = toSet(properties.getProperty("client.fields"));
            additionalNumberFields = toSet(properties.getProperty("client.additional.number.fields"));
            notCopiedFieldNames = toSet(properties.getProperty("not.copied.fields"));
            // Each comma-separated entry becomes an Integer, so "10, 11" gives {10, 11}. A
            // non-numeric entry throws NumberFormatException, which the IOException handler does
            // not catch.
            phoneLengths = Sets.newHashSet(Iterables.transform(toSet(properties.getProperty("phone.number.length")), new Function<String, Integer>() {
                public Integer apply(String input) {
                    return Integer.parseInt(input);
                }
            }));
            // The project key is upper-cased, so "sup" matches project "SUP".
            supportProjectKey = properties.getProperty("support.project.key").toUpperCase().trim();
            // Converts minutes to milliseconds: 5 becomes 300000.
            operatorsRefreshTimeout = Long.parseLong(properties.getProperty("operators.refresh.timeout.minutes").trim()) * 60 * 1000L;
            missedCallsRefreshTimeout = Long.parseLong(properties.getProperty("missed.calls.refresh.timeout.minutes").trim()) * 60 * 1000L;
            // Converts days to seconds, not milliseconds: 2 becomes 172800.
            missedCallsPeriod = Long.parseLong(properties.getProperty("missed.calls.period.days").trim())*24*3600;
            lastCallsLimit = Integer.parseInt(properties.getProperty("last.calls.limit").trim());
            robotName = properties.getProperty("user.for.search.name").trim();
        } catch (IOException e) {
            log.error ("Config file not found", e);
        }
    }

    public String getPhoneLengthErrorMessage() {
        // Appends the allowed lengths joined with ", ". Their order follows the HashSet and is not
        // fixed.
        return i18nResolver.getText("phone.length.error") + " " + StringUtils.join(phoneLengths, ", ");
    }

    public Set<Integer> getPhoneLengths() {
        return phoneLengths;
    }

    public String getSupportContext() {
        return supportContext;
    }

    public Group getSupportGroup() {
        // Group lookups run on each call and are not cached, so a renamed or removed group fails
        // here at use time.
        Group supportGroup = getGroup(supportGroupName);
        if (supportGroup == null)
            throw new RuntimeException("Not found support group");
        return supportGroup;
    }
    
    public Group getSupportGroupLeads() {
        Group supportGroupLeads = getGroup(supportGroupLeadsName);
        if (supportGroupLeads == null)
            throw new RuntimeException("Not found support leads group");
        return supportGroupLeads;
    }
    
    public String getSipProperty() {
        return sipProperty;
    }

    public Project getSupportProject(){
        Project supportProject = projectManager.getProjectObjByKey(supportProjectKey);
        if (supportProject == null)
            throw new RuntimeException("Not found to support project");
        return supportProject;
    }

    /**
     * Returns the numeric project id as a string. It fails the same way as getSupportProject when
     * the project is missing.
     */
    public String getSupportProjectId(){
        return String.valueOf(getSupportProject().getId());
    }

    public String getTelephoneFieldName() {
        return telephoneFieldName;
    }

    public String getClientSummaryFieldName() {
        return clientSummaryFieldName;
    }

    public CustomField getTelephoneField() {
        // The field is looked up by its configured name on each call, and a missing field throws.
        CustomField phoneField = customFieldManager.getCustomFieldObjectByName(telephoneFieldName);
        if (phoneField == null)
            throw new RuntimeException("Not found object of custom fields to customer's phone number");
        return phoneField;
    }

    public Set<CustomField> getAdditionalNumberFields() {
        Set<CustomField> additionalFields = Sets.newHashSet();
        // Names with no matching custom field are skipped silently, so the result can be smaller
        // than the configured list, or empty.
        for (String name : additionalNumberFields) {
            CustomField customField = customFieldManager.getCustomFieldObjectByName(name);
            if (customField != null)
                additionalFields.add(customField);
        }
        return additionalFields;
    }

    public String getTelephoneFieldId() {
        return getTelephoneField().getId();
    }

    public String getEmptyFieldMessage() {
        return i18nResolver.getText("client.field.empty");
    }

    public User getRobotUser() {
        // Resolves the configured service user by name and throws if it does not exist; otherwise
        // returns its directory User.
        ApplicationUser robot = userManager.getUserByName(robotName);
        if (robot == null)
            throw new RuntimeException("Not found service user " + robotName);
        return robot.getDirectoryUser();
    }

    public long getOperatorsRefreshTimeout() {
        return operatorsRefreshTimeout;
    }

    public long getMissedCallsRefreshTimeout() {
        return missedCallsRefreshTimeout;
    }

    public Long getMissedCallsPeriod() {
        return missedCallsPeriod;
    }

    public int getLastCallsLimit() {
        return lastCallsLimit;
    }

    public String getClientBusyMessage() {
        return i18nResolver.getText("client.is.busy");
    }

    private Group getGroup(String name) {
        return groupManager.getGroup(name);
    }

    public String getFailedCallMessage() {
        return i18nResolver.getText("messages.error.body");
    }

    public Set<String> getClientFieldNames() {
        return clientFields;
    }

    public Set<String> getNotCopiedFieldNames() {
        return notCopiedFieldNames;
    }

    public Set<String> getAdditionalNumberFieldNames() {
        return additionalNumberFields;
    }
    
    private Set<String> toSet(String string) {
        // Splits on commas, trims each part and drops empty ones, so "a, ,b" gives {a, b} and
        // duplicates collapse. A missing property passes null to Splitter, which throws
        // NullPointerException.
        return Sets.newHashSet(Splitter.on(",").trimResults().omitEmptyStrings().split(string));
    }
}
