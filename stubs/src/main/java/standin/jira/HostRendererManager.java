/*
 * One shared renderer answers every type, so the argument of getRendererForType never changes the
 * result.
 */
package standin.jira;

import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;
import com.atlassian.jira.issue.fields.renderer.JiraRendererPlugin;

/* Jira's field renderers, plainly: every type (also "atlassian-wiki-renderer") renders text HTML-escaped, with its line
   breaks as <br/>; wiki markup is not interpreted. */
public class HostRendererManager implements RendererManager {
    private static final JiraRendererPlugin PLAIN = new JiraRendererPlugin() {
        public String render(String value, IssueRenderContext context) {
            if (value == null) {
                return "";
            }
            StringBuilder html = new StringBuilder(value.length() + 16);
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                switch (c) {
                    case '&': html.append("&amp;"); break;
                    case '<': html.append("&lt;"); break;
                    case '>': html.append("&gt;"); break;
                    case '"': html.append("&quot;"); break;
                    case '\'': html.append("&#39;"); break;
                    case '\r':
                        if (i + 1 < value.length() && value.charAt(i + 1) == '\n') {
                            i++;
                        }
                        html.append("<br/>");
                        break;
                    case '\n': html.append("<br/>"); break;
                    default: html.append(c);
                }
            }
            return html.toString();
        }
    };

    @Override
    public JiraRendererPlugin getRendererForType(String rendererType) {
        return PLAIN;
    }
}
