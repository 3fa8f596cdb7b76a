/*
 * Binds a WebDAV request to an OfficeDavSession and to a logged-in JIRA user, then unbinds them
 * afterwards. To find a session, attachSession looks in the HTTP session first, then at the
 * current JIRA login, then at HTTP Basic credentials checked by the Seraph authenticator against
 * the session store. If none of these gives a session, it authenticates outright or throws a
 * DavException with status 401 or 500. The session it finds is written both to the store, keyed by
 * user name, and to the HTTP session. releaseSession must follow each attach to clear the in-use
 * flag and the JIRA login.
 */
package com.norvonex.jira.attachcategory.webdav;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.seraph.auth.Authenticator;
import com.atlassian.seraph.auth.AuthenticatorException;
import com.atlassian.seraph.config.SecurityConfigFactory;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.jackrabbit.webdav.DavException;
import org.apache.jackrabbit.webdav.DavSessionProvider;
import org.apache.jackrabbit.webdav.WebdavRequest;
import org.apache.jackrabbit.webdav.lock.LockManager;
import org.apache.log4j.Logger;

import webwork.action.ServletActionContext;

public class OfficeDavSessionProvider implements DavSessionProvider {
    final private static Logger log = Logger.getLogger(OfficeDavSessionProvider.class);

    private JiraAuthenticationContext authenticationContext;
    private UserManager userManager;
    private OfficeDavSessionStore officeDavSessionStore;
    private LockManager lockManager;

    public OfficeDavSessionProvider(JiraAuthenticationContext authenticationContext, UserManager userManager,
                                    OfficeDavSessionStore officeDavSessionStore,
                                    LockManager lockManager) {
        this.authenticationContext = authenticationContext;
        this.userManager = userManager;
        this.officeDavSessionStore = officeDavSessionStore;
        this.lockManager = lockManager;
    }

    /**
     * Returns true or throws; it never returns false. Afterwards JIRA treats the session's user as
     * logged in until releaseSession runs.
     */
    public boolean attachSession(WebdavRequest request) throws DavException {
        OfficeDavSession davSession = getDavSession(request);
        if (davSession == null) {
            // User not logged in or invalid credentials; log them in now
            davSession = authenticate(request);
        }

        // update auth session object w/ more details
        davSession.setUserAgent(request.getHeader("User-Agent"));
        davSession.updateActivityTimestamp();
        davSession.setCurrentlyBeingUsed(true);

        // Save out to the session map and the session
        setDavSessionIntoSessionMap(davSession);
        // This is the same attribute that getDavSession reads first on the next request.
        request.getSession().setAttribute(OfficeDavSession.class.getName(), davSession);

        // Set session into the request
        request.setDavSession(davSession);

        // Log the session's user into JIRA for this request
        authenticationContext.setLoggedInUser(userManager.getUserByName(davSession.getUserName()));

        return true;
    }

    public void releaseSession(WebdavRequest request) {
        // The cast expects a session set by attachSession. Updating the store records that the
        // session is no longer in use.
        OfficeDavSession davSession = (OfficeDavSession) request.getDavSession();
        if (davSession != null) {
            davSession.setCurrentlyBeingUsed(false);
            setDavSessionIntoSessionMap(davSession);
        }
        
        // The JIRA user is cleared even when no session is attached, so the login set in
        // attachSession does not outlive the request.
        authenticationContext.clearLoggedInUser();
        request.setDavSession(null);
    }

    private String[] getCredentialTokens(HttpServletRequest httpServletRequest)
            throws IOException, DavException {
        // Splits the trimmed Authorization header on spaces into the scheme and the encoded part.
        // A missing header gives null and a 401, while a single token gives an IOException.
        final String[] authorizationHeaderTokens = StringUtils.split(StringUtils.trim(httpServletRequest.getHeader("Authorization")),' ');

        if (authorizationHeaderTokens == null) {
            throw new DavException(HttpServletResponse.SC_UNAUTHORIZED, "Need authentication");
        } else if (authorizationHeaderTokens.length < 2) {
            throw new IOException("Malformed authorization header: " + httpServletRequest.getHeader("Authorization"));
        }

        final String authorizationHeader = authorizationHeaderTokens[1];
        if (StringUtils.isBlank(authorizationHeader)) {
            throw new IOException("Unable to read authorization header.");
        }

        final String credentials = new String(Base64.decodeBase64(authorizationHeader.getBytes("UTF-8")), "UTF-8");

        final int indexOfColon = credentials.indexOf(':');

        // Splits at the first colon. For example, "alice:se:cret" gives "alice" and "se:cret", and
        // "alice:" gives "alice" with an empty password. No colon, or a colon at index 0, gives an
        // empty array, which getUsername and getPassword turn into null.
        if (indexOfColon > 0) {
            final String userName = credentials.substring(0, indexOfColon);
            final String password = ((indexOfColon >= credentials.length() - 1) ? "" : credentials.substring(indexOfColon + 1));

            return new String[]{userName, password};
        } else {
            return new String[0];
        }
    }

    private String getUsername(HttpServletRequest httpServletRequest)
            throws IOException, DavException {
        // Each call parses the header again; the username and password getters share no result.
        String[] tokens = getCredentialTokens(httpServletRequest);
        return tokens.length != 2 ? null : tokens[0];
    }

    private String getPassword(HttpServletRequest httpServletRequest)
            throws IOException, DavException {
        String[] tokens = getCredentialTokens(httpServletRequest);
        return tokens.length !=  2 ? null : tokens[1];
    }

    private OfficeDavSession getDavSession(HttpServletRequest httpServletRequest) throws DavException {

        try {
            // A session already held in the HTTP session wins over any credentials sent with this
            // request.
            OfficeDavSession davSession = (OfficeDavSession) httpServletRequest.getSession().getAttribute(OfficeDavSession.class.getName());
            if (davSession != null) {
                return davSession;
            }

            ApplicationUser user = authenticationContext.getUser();
            
            // A user already logged into JIRA gets a new session object built from their name; it
            // is not looked up in the store.
            if(user == null){

                try {
                    String username = getUsername(httpServletRequest);
                    String password = getPassword(httpServletRequest);

                    if(StringUtils.isNotEmpty(username) && StringUtils.isNotEmpty(password)) {
                        // After a successful Seraph login, the session is whatever the store last
                        // mapped for that name. If there is none, or the login fails, null goes
                        // back and attachSession falls back to authenticate. A missing header
                        // surfaces as an uncaught 401.
                        if(authenticateWithSeraphAuthenticator(username, password)) {
                            davSession = officeDavSessionStore.getSession(username);
                        }
                    }
                    return davSession;
                } catch (AuthenticatorException e) {
                    log.error("Unable to authenticate using the configured Seraph authenticator.", e);
                    throw new DavException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
                } catch (IOException e) {
                    log.error("Unable to get user name/password from the authenticate header.", e);
                    throw new DavException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
                }
            }
            else{
                return new OfficeDavSession(user.getName(), lockManager);
            }
        	
        }
        catch (ClassCastException e) {
            // An attribute under this name that is not an OfficeDavSession is removed, and null is
            // returned so the caller authenticates afresh.
            httpServletRequest.getSession().removeAttribute(OfficeDavSession.class.getName());            
        }

        return null;
    }

    private boolean authenticateWithSeraphAuthenticator(String username, String password) throws AuthenticatorException {
        Authenticator authenticator = SecurityConfigFactory.getInstance().getAuthenticator();
        // Logs in using the request and response of the current WebWork action context, not the
        // request handed to the provider.
        return authenticator.login(ServletActionContext.getRequest(), ServletActionContext.getResponse(), username, password);
    }
    
    private OfficeDavSession authenticate(HttpServletRequest httpServletRequest) throws DavException {
        try {
            String username = getUsername(httpServletRequest);
            String password = getPassword(httpServletRequest);

            if (username == null) {
                throw new DavException(HttpServletResponse.SC_UNAUTHORIZED, "Username not specified.");
            } else if (password == null) {
                throw new DavException(HttpServletResponse.SC_UNAUTHORIZED, "Password not specified.");
            } else if (authenticateWithSeraphAuthenticator(username, password))
                return new OfficeDavSession(username, lockManager);
        } catch (DavException e) {
            // keep the original status, e.g. 401 for missing credentials
            throw e;
        } catch (Exception e) {
            throw new DavException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
        }

        // Reached when Seraph rejects the credentials.
        throw new DavException(HttpServletResponse.SC_UNAUTHORIZED, "Bad username or password.");
    }

    private void setDavSessionIntoSessionMap(OfficeDavSession davSession) {
        officeDavSessionStore.mapSession(davSession, davSession.getUserName());
    }
}
