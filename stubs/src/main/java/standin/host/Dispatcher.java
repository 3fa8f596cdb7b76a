package standin.host;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/* Routes each request to the handler registered for the longest matching path prefix (REST modules, pages). */
class Dispatcher extends HttpServlet {
    interface Handler {
        void handle(String prefix, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException;
    }

    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();

    void register(String prefix, Handler handler) {
        handlers.put(prefix, handler);
    }

    void unregister(String prefix) {
        handlers.remove(prefix);
    }

    /**
     * Every HTTP method reaches the handler here; HttpServlet's own service, which dispatches by
     * method to doGet, doPost and the rest, is not called.
     */
    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        String path = request.getRequestURI();
        String best = null;
        for (String prefix : handlers.keySet()) {
            if ((path.equals(prefix) || path.startsWith(prefix.endsWith("/") ? prefix : prefix + "/")) && (best == null || prefix.length() > best.length())) {
                best = prefix;
            }
        }
        if (best == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        } else {
            handlers.get(best).handle(best, request, response);
        }
    }
}
