/*
 * Exercises the lock endpoints with two users competing for one target, SCHEME_7. A lock is taken
 * with /lock/try, and the hash in the returned lockInfo is the only handle later used to extend or
 * release it. While anna holds the lock, boris's attempt fails and reports her as owner; once she
 * releases it, the same attempt succeeds and her old hash no longer extends anything.
 */
package com.norvonex.jira.attachcategory.lock;

import static com.norvonex.jira.attachcategory.SmartAttachmentsHost.call;
import static com.norvonex.jira.attachcategory.SmartAttachmentsHost.form;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.norvonex.jira.attachcategory.SmartAttachmentsHost;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.host.JiraHost;

public class LockResourceTest {
    private static JiraHost host;

    @BeforeClass
    public static void startHost() throws Exception {
        host = SmartAttachmentsHost.start();
    }

    @AfterClass
    public static void stopHost() {
        host.stop();
    }

    private static JsonObject tryLock(String user) throws Exception {
        // Every call uses the same target and reason, so anna and boris contend for the same lock.
        return call(host, user, "POST", "/lock/try", form("target", "SCHEME_7", "reason", "update_scheme")).getAsJsonObject();
    }

    @Test
    public void aSecondUserGetsTheLockOnlyAfterItIsReleased() throws Exception {
        JsonObject anna = tryLock("anna");
        assertTrue(anna.get("status").getAsBoolean());
        // The hash from a successful try is what extend and release take to identify this holding.
        int hash = anna.getAsJsonObject("lockInfo").get("hash").getAsInt();
        // The extend answer is checked only for containing "true" somewhere in its JSON.
        assertTrue(call(host, "anna", "POST", "/lock/extend", form("hash", String.valueOf(hash))).toString().contains("true"));

        JsonObject boris = tryLock("boris");
        assertFalse(boris.get("status").getAsBoolean());
        // A failed try still returns lockInfo, naming the user who currently holds the lock.
        assertEquals("anna", boris.getAsJsonObject("lockInfo").getAsJsonObject("owner").get("name").getAsString());

        call(host, "anna", "POST", "/lock/release", form("hash", String.valueOf(hash)));
        // Once anna has released the lock, the same try by boris succeeds.
        assertTrue(tryLock("boris").get("status").getAsBoolean());
        // Anna's released hash now belongs to no lock she holds, so extending it is expected to
        // fail.
        assertFalse(call(host, "anna", "POST", "/lock/extend", form("hash", String.valueOf(hash))).toString().contains("true"));
    }
}
