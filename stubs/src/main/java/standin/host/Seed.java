package standin.host;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneId;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import standin.jira.HostCustomField;
import standin.jira.HostIssue;
import standin.jira.HostProject;
import standin.jira.HostUser;

/* The seed data file (JSON): users with passwords, groups and properties; projects with lead, issue types and role
   members; custom fields; issues; custom event types; per project the
   transitions of its workflow with their validators. */
class Seed {
    List<SeedUser> users = Collections.emptyList();
    List<String> groups = Collections.emptyList();
    List<SeedProject> projects = Collections.emptyList();
    List<SeedField> customFields = Collections.emptyList();
    List<SeedIssue> issues = Collections.emptyList();
    List<SeedEventType> eventTypes = Collections.emptyList();

    static class SeedEventType {
        String name;
        String description;
    }

    static class SeedUser {
        String name;
        String password;
        String displayName;
        String email;
        String timeZone;
        String locale;
        List<String> groups = Collections.emptyList();
        Map<String, String> properties = Collections.emptyMap();
    }

    static class SeedProject {
        String key;
        String name;
        String lead;
        List<String> issueTypes = Collections.emptyList();
        Map<String, List<String>> roles = Collections.emptyMap();
        List<Workflows.Transition> workflow = Collections.emptyList();
    }

    static class SeedField {
        String name;
        String type;
        List<String> projects = Collections.emptyList();
    }

    static class SeedIssue {
        String project;
        String type;
        String status = "Open";
        String summary;
        String description;
        String reporter;
        String assignee;
        String created;
        String updated;
        Map<String, String> fields = Collections.emptyMap();
    }

    static Seed read(File file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, Seed.class);
        }
    }

    void apply(JiraHost host) {
        for (SeedEventType eventType : eventTypes) {
            host.getEventTypes().addEventType(eventType.name, eventType.description);
        }
        for (String group : groups) {
            host.getUsers().addGroup(group);
        }
        for (SeedUser seedUser : users) {
            HostUser user = host.getUsers().addUser(new HostUser(seedUser.name, seedUser.password, seedUser.displayName, seedUser.email,
                    seedUser.timeZone == null ? ZoneId.systemDefault() : ZoneId.of(seedUser.timeZone),
                    seedUser.locale == null ? Locale.ENGLISH : Locale.forLanguageTag(seedUser.locale)));
            for (String group : seedUser.groups) {
                host.getUsers().addUserToGroup(user, group);
            }
            for (Map.Entry<String, String> property : seedUser.properties.entrySet()) {
                user.getProperties().setString(property.getKey(), property.getValue());
            }
        }
        for (SeedProject seedProject : projects) {
            HostProject project = host.getProjects().addProject(seedProject.key, seedProject.name,
                    host.getUsers().getUserByName(seedProject.lead), seedProject.issueTypes);
            for (Map.Entry<String, List<String>> role : seedProject.roles.entrySet()) {
                TreeSet<String> members = new TreeSet<>();
                for (String member : role.getValue()) {
                    members.add(host.getUsers().getUserByName(member).getKey());
                }
                project.getRoleMembers().put(role.getKey(), members);
            }
            host.getWorkflows().add(seedProject.key, seedProject.workflow);
        }
        for (SeedField field : customFields) {
            host.getCustomFields().addCustomField(field.name, field.type).getProjectKeys().addAll(field.projects);
        }
        for (SeedIssue seedIssue : issues) {
            HostProject project = host.getProjects().getProjectObjByKey(seedIssue.project);
            Date created = seedIssue.created == null ? new Date() : Date.from(Instant.parse(seedIssue.created));
            HostIssue issue = host.getIssues().newIssue(project, host.getProjects().issueType(seedIssue.type),
                    host.getProjects().status(seedIssue.status), created);
            issue.setSummary(seedIssue.summary);
            issue.setDescription(seedIssue.description);
            issue.setReporter(host.getUsers().getUserByName(seedIssue.reporter));
            issue.setAssignee(host.getUsers().getUserByName(seedIssue.assignee));
            if (seedIssue.updated != null) {
                issue.setUpdated(new java.sql.Timestamp(Instant.parse(seedIssue.updated).toEpochMilli()));
            }
            for (Map.Entry<String, String> value : seedIssue.fields.entrySet()) {
                HostCustomField field = (HostCustomField) host.getCustomFields().getCustomFieldObjectByName(value.getKey());
                issue.setCustomFieldValue(field, value.getValue());
            }
            host.getIssues().store(issue, null);
        }
    }
}
