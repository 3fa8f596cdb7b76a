package standin.jira;

import com.atlassian.sal.api.message.I18nResolver;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Properties;

/* SAL's I18nResolver for one plug-in: the texts of the plug-in's i18n resources; an unknown key is answered with itself. */
public class HostI18nResolver implements I18nResolver {
    private final Properties texts = new Properties();

    public void load(InputStream properties) {
        try (InputStream in = properties) {
            texts.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public String getText(String key) {
        return texts.getProperty(key, key);
    }

    public String getText(String key, Serializable... arguments) {
        return MessageFormat.format(getText(key), (Object[]) arguments);
    }
}
