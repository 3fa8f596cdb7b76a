/*
 * Drives the plug-in's workflow validators through the host's issue transitions. Class setup
 * creates one category scheme for SUP and one for DEV, keeps their category ids, and then licenses
 * the plug-in. Most tests add a fresh Open-to-Open transition with a single validator, run it, and
 * compare the result with either "passed" or the exact 400 error body. Static state is shared
 * across all tests, including the host, the category ids and the transition counter, so issues,
 * transitions and licence changes made in one test remain visible to the others.
 */
package com.norvonex.jira.attachcategory.workflow;

import static com.norvonex.jira.attachcategory.SmartAttachmentsHost.KEY;
import static com.norvonex.jira.attachcategory.SmartAttachmentsHost.attach;
import static com.norvonex.jira.attachcategory.SmartAttachmentsHost.call;
import static com.norvonex.jira.attachcategory.SmartAttachmentsHost.form;
import static com.norvonex.jira.attachcategory.SmartAttachmentsHost.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.norvonex.jira.attachcategory.SmartAttachmentsHost;

import java.net.http.HttpResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.host.JiraHost;
import standin.host.Workflows;

/* The five workflow validators run by the host's transitions of SUP (scheme: General, Contracts) and DEV (Specs). */
public class WorkflowValidatorsTest {
    /**
     * Each category of the test schemes has empty lists for every kind of access restriction.
     */
    private static final String NO_RESTRICTIONS = "\"accessRestrictions\":{\"users\":[],\"groups\":[],\"projectRoles\":[],\"fields\":[]}";
    private static final String PAGE = "/secure/admin/workflows/ViewWorkflowTransitions.jspa";
    private static JiraHost host;
    private static int general;
    private static int contracts;
    private static int specs;
    /**
     * Each validate call pre-increments this counter, so new transitions get ids from 101 up. That
     * keeps them apart from the seeded transition 21 and the fixed transition 99.
     */
    private static int transitions = 100;

    @BeforeClass
    public static void startHost() throws Exception {
        host = SmartAttachmentsHost.start();
        // The scheme for SUP (project 10000) lists "General" as its basic category, so uploads
        // without a category go there. "Contracts" comes second.
        JsonArray support = scheme("Support", 10000, "General", "Contracts");
        general = support.get(0).getAsJsonObject().get("id").getAsInt();
        contracts = support.get(1).getAsJsonObject().get("id").getAsInt();
        specs = scheme("Development", 10001, "General", "Specs").get(1).getAsJsonObject().get("id").getAsInt();
        // Licensing comes after the schemes are created. The test
        // withoutALicenceEveryValidatorRefuses shows that validators refuse while no licence is
        // set.
        SmartAttachmentsHost.license(host);
    }

    @AfterClass
    public static void stopHost() {
        host.stop();
    }

    private static JsonArray scheme(String name, long projectId, String basic, String other) throws Exception {
        // Returns the categories from the response's "entity". Index 0 is the basic category and
        // index 1 is the other one, matching the order they were posted.
        return call(host, "admin", "POST", "/scheme", "{\"name\":\"" + name + "\",\"projectId\":" + projectId + ",\"thumbnailSize\":200,\"formFieldType\":1,"
                + "\"categories\":[{\"name\":\"" + basic + "\",\"basic\":true,\"issueTypes\":[]," + NO_RESTRICTIONS + "},"
                + "{\"name\":\"" + other + "\",\"issueTypes\":[]," + NO_RESTRICTIONS + "}]}")
                .getAsJsonObject().getAsJsonObject("entity").getAsJsonArray("categories");
    }

    private static String newIssue(String summary) throws Exception {
        // Creates a Task in SUP as anna and returns the key the REST response assigns, so each
        // test works on its own new issue.
        return JsonParser.parseString(send(host, "anna", "POST", "/rest/api/2/issue", "{\"fields\":{\"project\":{\"key\":\"SUP\"},"
                + "\"issuetype\":{\"name\":\"Task\"},\"summary\":\"" + summary + "\",\"customfield_10000\":\"4950003333\"}}").body()).getAsJsonObject().get("key").getAsString();
    }

    private static String transition(String user, String issueKey, String id) throws Exception {
        HttpResponse<String> response = send(host, user, "POST", "/rest/api/2/issue/" + issueKey + "/transitions", "{\"transition\":{\"id\":\"" + id + "\"}}");
        // A 204 becomes "passed". Any other response becomes "status body", which is the same
        // shape that refusal() builds.
        return response.statusCode() == 204 ? "passed" : response.statusCode() + " " + response.body();
    }

    /* a new Open -> Open transition of SUP with the one validator, run by the user: "passed" or the refusal */
    private static String validate(String user, String issueKey, String module, String params) throws Exception {
        // A new id on each call means the validators of earlier calls stay on their own
        // transitions and never run together with this one.
        String id = String.valueOf(++transitions);
        host.getComponent(Workflows.class).addTransitions("SUP", "[{\"id\":\"" + id + "\",\"name\":\"Check\",\"from\":[\"Open\"],\"to\":\"Open\","
                + "\"validators\":[{\"module\":\"" + KEY + ":" + module + "\",\"params\":" + params + "}]}]");
        return transition(user, issueKey, id);
    }

    private static String refusal(String message) {
        // Escapes the double quotes in the message the same way the JSON error body does, so
        // quoted category names compare equal.
        return "400 {\"errorMessages\":[\"" + message.replace("\"", "\\\"") + "\"]}";
    }

    @Test
    public void theSeedsResolveTransitionNeedsAFileInContracts() throws Exception {
        String key = newIssue("Resolve me");
        assertTrue(send(host, "anna", "GET", "/rest/api/2/issue/" + key + "/transitions", null).body().contains("\"name\":\"Resolve\""));
        // The seeded Resolve transition (id 21) is refused while Contracts holds no file, and the
        // issue stays Open.
        assertEquals(refusal("Attach at least one file to the category \"Contracts\"."), transition("anna", key, "21"));
        assertEquals("Open", host.getIssues().getIssueObject(key).getStatusObject().getName());

        // Declaring the file with Contracts' category id before uploading it puts contract.txt in
        // Contracts instead of the basic General.
        call(host, "anna", "POST", "/attachments", form("issueKey", key, "tempAttachments", "[{\"name\":\"contract.txt\",\"categoryId\":" + contracts + "}]"));
        attach(host, "anna", key, "contract.txt", "the contract");
        assertEquals("passed", transition("anna", key, "21"));
        assertEquals("Resolved", host.getIssues().getIssueObject(key).getStatusObject().getName());
        // Once the issue is Resolved, running transition 21 again is refused with a 400.
        assertTrue(transition("anna", key, "21").startsWith("400"));
    }

    @Test
    public void categoryNotEmptyAppliesItsFileNameFilter() throws Exception {
        String key = newIssue("Filtered");
        call(host, "anna", "POST", "/attachments", form("issueKey", key, "tempAttachments", "[{\"name\":\"offer.pdf\",\"categoryId\":" + contracts + "}]"));
        attach(host, "anna", key, "offer.pdf", "the offer");
        assertEquals(refusal("Attach at least one file whose name matches \"signed\" to the category \"Contracts\"."),
                validate("anna", key, "category-not-empty-validator", "{\"category\":\"Contracts\",\"filter\":\"keywords\",\"filterValue\":\"signed\"}"));
        // A regex filter matches offer.pdf, where the keyword "signed" did not. A category name
        // the scheme does not know is passed without a check.
        assertEquals("passed", validate("anna", key, "category-not-empty-validator", "{\"category\":\"Contracts\",\"filter\":\"regex\",\"filterValue\":\".*\\\\.pdf\"}"));
        assertEquals("passed", validate("anna", key, "category-not-empty-validator", "{\"category\":\"Unknown\"}"));
        // The keyword list with an empty middle entry still fails, and the message quotes the
        // filter value exactly as configured.
        assertEquals(refusal("Attach at least one file whose name matches \"signed,,draft\" to the category \"Contracts\"."),
                validate("anna", key, "category-not-empty-validator", "{\"category\":\"Contracts\",\"filter\":\"keywords\",\"filterValue\":\"signed,,draft\"}"));
    }

    @Test
    public void limitAttachmentsComparesTheCountWithEachSign() throws Exception {
        String key = newIssue("Two files");
        // Both files go to General, the basic category, so its count is exactly 2.
        attach(host, "anna", key, "a.txt", "A", "b.txt", "B");
        StringBuilder results = new StringBuilder();
        for (String limit : new String[]{"2", "3"}) {
            for (String sign : new String[]{">=", ">", "<=", "<", "="}) {
                String result = validate("anna", key, "limit-attachments-validator",
                        "{\"categoryName\":\"General\",\"limitNumber\":\"" + limit + "\",\"equalSign\":\"" + sign + "\"}");
                results.append(sign).append(limit).append(result.equals("passed") ? " ok " : " no ");
            }
        }
        // With 2 files, each sign is compared with limits 2 and 3. For example, ">=2" passes
        // because 2 >= 2, and "<3" passes because 2 < 3.
        assertEquals(">=2 ok >2 no <=2 ok <2 no =2 ok >=3 no >3 no <=3 ok <3 ok =3 no ", results.toString());
        assertEquals(refusal("At least 3 file(s) are required in the category \"General\"."), validate("anna", key, "limit-attachments-validator",
                "{\"categoryName\":\"General\",\"limitNumber\":\"3\",\"equalSign\":\">=\"}"));
    }

    /* the page's form, as the edit template posts it, is turned into the descriptor's arguments by the factory */
    @Test
    public void revisionsCountAsTheTransitionPageStoredTheCheckbox() throws Exception {
        String key = newIssue("Revisions");
        attach(host, "boris", key, "spec.txt", "v1");
        // Takes the first uploaded file as the parent of the document that the next call creates.
        long spec = host.getComponent(standin.jira.Attachments.class).getAttachments(host.getIssues().getIssueObject(key)).get(0).getId();
        call(host, "boris", "POST", "/attachments/version", form("issueKey", key, "catId", String.valueOf(general), "parent", String.valueOf(spec),
                "name", "Specification", "attachments", "spec.txt"));
        // This second spec.txt is expected to join the Specification document as its second
        // revision.
        attach(host, "boris", key, "spec.txt", "v2");
        host.getComponent(Workflows.class).addTransitions("SUP", "[{\"id\":\"99\",\"name\":\"Count\",\"from\":[\"Open\"],\"to\":\"Open\"}]");

        String limit = form("projectKey", "SUP", "transition", "99", "categoryName", "General", "equalSign", "=", "limitNumber", "2");
        // The checkbox field "revisionsAsDistinctAttaches=on" makes each revision count as a file,
        // so General counts 2 and "= 2" holds.
        assertEquals(200, send(host, "admin", "POST", PAGE, limit + "&module=" + KEY + ":limit-attachments-validator&revisionsAsDistinctAttaches=on").statusCode());
        String page = send(host, "admin", "GET", PAGE + "?projectKey=SUP", null).body();
        // The admin page describes the stored validator with its category, sign, limit and the
        // revision setting.
        assertTrue(page, page.contains("in the category <b>General</b> must be = 2, each revision of a document counted."));
        assertEquals("passed", transition("boris", key, "99"));

        // The same form is posted again with validator=0 and without the checkbox. After that the
        // transition is refused, so the two revisions no longer add up to 2.
        assertEquals(200, send(host, "admin", "POST", PAGE, limit + "&module=" + KEY + ":limit-attachments-validator&validator=0").statusCode());
        assertTrue(transition("boris", key, "99").startsWith("400"));
        // anna, who is not an administrator, is refused the admin page.
        assertEquals(403, send(host, "anna", "GET", PAGE + "?projectKey=SUP", null).statusCode());
    }

    @Test
    public void uploaderInGroupNeedsAFileOfAGroupMember() throws Exception {
        String key = newIssue("Group");
        // With no attachments on the issue, the validator gives its own message, separate from the
        // one for files uploaded by non-members.
        assertEquals(refusal("There are no attachments; a file uploaded by a member of the group support is required."),
                validate("admin", key, "uploader-in-group-validator", "{\"group\":\"support\"}"));
        attach(host, "admin", key, "admin.txt", "by admin");
        assertEquals(refusal("A file must be uploaded by a member of the group support."),
                validate("admin", key, "uploader-in-group-validator", "{\"group\":\"support\"}"));
        attach(host, "anna", key, "anna.txt", "by anna");
        assertEquals("passed", validate("admin", key, "uploader-in-group-validator", "{\"group\":\"support\"}"));
    }

    @Test
    public void uploaderInProjectRoleNeedsAFileOfARoleMember() throws Exception {
        String key = newIssue("Role");
        // The validator's parameter is the role's numeric id taken from the host, passed as a
        // string.
        String developers = "{\"projectrole\":\"" + host.getComponent(ProjectRoleManager.class).getProjectRole("Developers").getId() + "\"}";
        attach(host, "admin", key, "admin.txt", "by admin");
        assertEquals(refusal("A file must be uploaded by a member of the project role Developers."),
                validate("admin", key, "uploader-in-project-role-validator", developers));
        attach(host, "boris", key, "boris.txt", "by boris");
        assertEquals("passed", validate("admin", key, "uploader-in-project-role-validator", developers));
        assertEquals(refusal("The project role of this validator is not available."),
                validate("admin", key, "uploader-in-project-role-validator", "{\"projectrole\":\"99999\"}"));
        // Both an unknown role id and a missing projectrole parameter give the same "not
        // available" refusal.
        assertEquals(refusal("The project role of this validator is not available."), validate("admin", key, "uploader-in-project-role-validator", "{}"));
        String page = send(host, "admin", "GET", PAGE + "?projectKey=SUP", null).body();
        // The two validators with an unavailable role show an empty role name on the page.
        // Splitting with -1 keeps trailing empty strings, so length minus 1 counts every
        // occurrence.
        assertEquals(page, 2, page.split("project role <b></b>", -1).length - 1);
    }

    @Test
    public void uploaderIsUserNeedsAFileOfOneOfTheUsers() throws Exception {
        String key = newIssue("Users");
        attach(host, "anna", key, "anna.txt", "by anna");
        // The trailing comma in "boris,lena," does not appear in the message.
        assertEquals(refusal("A file must be uploaded by one of these users: boris,lena."),
                validate("anna", key, "uploader-is-user-validator", "{\"userName\":\"boris,lena,\"}"));
        assertEquals(refusal("A file must be uploaded by boris."), validate("anna", key, "uploader-is-user-validator", "{\"userName\":\"boris\"}"));
        assertEquals("passed", validate("anna", key, "uploader-is-user-validator", "{\"userName\":\"lena,anna\"}"));
    }

    /* the create dialog caches its uploads (by project and summary) before the issue exists */
    @Test
    public void creatingAnIssueChecksTheCachedUploads() throws Exception {
        // Both validators run on DEV's Create transition: a Specs file is required, and the
        // uploader must be ivan.
        host.getComponent(Workflows.class).addTransitions("DEV", "[{\"name\":\"Create\",\"to\":\"Open\",\"validators\":["
                + "{\"module\":\"" + KEY + ":category-not-empty-validator\",\"params\":{\"category\":\"Specs\"}},"
                + "{\"module\":\"" + KEY + ":uploader-is-user-validator\",\"params\":{\"userName\":\"ivan\"}}]}]");
        String issue = "{\"fields\":{\"project\":{\"key\":\"DEV\"},\"issuetype\":{\"name\":\"Story\"},\"summary\":\"Spec first\"}}";
        HttpResponse<String> refused = SmartAttachmentsHost.createIssue(host, "ivan", issue);
        // The create is refused before any issue exists. The category check decides the refusal,
        // since its message is the one returned.
        assertEquals(refusal("Attach at least one file to the category \"Specs\"."), refused.statusCode() + " " + refused.body());

        // Files are cached under the project id, the issue type and the summary. The create below
        // must use the same summary, "Spec first".
        call(host, "ivan", "POST", "/attachments/cache", form("pid", "10001", "issueTypeId", host.getProjects().issueType("Story").getId(), "summary", "Spec first",
                "tempAttachments", "[{\"name\":\"spec.txt\",\"categoryId\":" + specs + "}]"));
        // The upload is made as ivan into Specs, so both validators pass and the issue is created
        // (201).
        assertEquals(201, SmartAttachmentsHost.createIssue(host, "ivan", issue, "spec.txt", "the spec").statusCode());
    }

    @Test
    public void withoutALicenceEveryValidatorRefuses() throws Exception {
        String key = newIssue("Unlicensed");
        // Removing the licence affects every test that shares this host. The finally block
        // restores it even if the assertion fails.
        host.getPlugin(KEY).getLicenseManager().setLicense(null);
        try {
            assertEquals(refusal("Smart Attachments is not licensed: the transition is not allowed."),
                    validate("anna", key, "uploader-is-user-validator", "{\"userName\":\"\"}"));
        } finally {
            SmartAttachmentsHost.license(host);
        }
        // Once the licence is back, the same validator with an empty user list passes.
        assertEquals("passed", validate("anna", key, "uploader-is-user-validator", "{\"userName\":\"\"}"));
    }
}
