package standin.host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import standin.jira.HostAuthenticationContext;
import standin.jira.HostUser;
import standin.jira.Users;

/* The sign-in stand-in: HTTP Basic against the seed users' passwords; a request without credentials is anonymous. */
class AuthFilter implements Filter {
    private final Users users;
    private final HostAuthenticationContext authenticationContext;

    AuthFilter(Users users, HostAuthenticationContext authenticationContext) {
        this.users = users;
        this.authenticationContext = authenticationContext;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        String header = ((HttpServletRequest) request).getHeader("Authorization");
        HostUser user = null;
        // Unlike Jira, which also signs users in by session cookie, only a Basic header is read
        // here, and any other Authorization scheme leaves the request anonymous.
        if (header != null && header.startsWith("Basic ")) {
            String[] credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            user = users.authenticate(credentials[0], credentials.length > 1 ? credentials[1] : "");
            if (user == null) {
                challenge((HttpServletResponse) response);
                return;
            }
        }
        authenticationContext.setLoggedInUser(user);
        try {
            chain.doFilter(request, response);
        } finally {
            authenticationContext.clearLoggedInUser();
        }
    }

    static final String CHALLENGE = "Basic realm=\"Jira stand-in\"";

    static void challenge(HttpServletResponse response) throws IOException {
        response.setHeader("WWW-Authenticate", CHALLENGE);
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Log in with a seed user");
    }

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void destroy() {
    }
}
