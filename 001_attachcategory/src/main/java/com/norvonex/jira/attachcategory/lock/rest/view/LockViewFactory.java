/*
 * Spring component that turns service results into JSON views. For a lock result it looks up the
 * owner's user key in Jira, so the view carries the user's name and display name instead of the
 * raw key.
 */
package com.norvonex.jira.attachcategory.lock.rest.view;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.norvonex.jira.attachcategory.lock.dto.LockInfo;
import com.norvonex.jira.attachcategory.lock.dto.LockResult;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LockViewFactory {

    private final UserManager userManager;

    @Autowired
    public LockViewFactory(UserManager userManager) {
        this.userManager = userManager;
    }

    public LockResultView getLockResultView(LockResult lockResult) {
        LockInfo lockInfo = lockResult.getInfo();

        // When the key matches no user, the info view is still built, just without an owner.
        ApplicationUser owner = userManager.getUserByKey(lockInfo.getOwnerUserKey());
        LockInfoView infoView = new LockInfoView(lockInfo, owner);

        return new LockResultView(
            lockResult.isSuccess(),
            infoView
        );
    }

    public LockExtendView getLockExtendView(Boolean status) {
        return new LockExtendView(status);
    }
}
