package com.atlassian.jira.mail;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/* Stand-in for Jira's BotoCssInliner (stubs/): copies the rules of the mail's <style> blocks into the style attribute of
   the elements they select. Simple selectors only (tag, .class, tag.class, #id); others are left in the <style> block. */
public class BotoCssInliner {
    private static final Pattern STYLE_BLOCK = Pattern.compile("<style[^>]*>(.*?)</style>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern RULE = Pattern.compile("([^{}]+)\\{([^{}]*)\\}");
    private static final Pattern SIMPLE_SELECTOR = Pattern.compile("([a-zA-Z][a-zA-Z0-9]*)?(?:\\.([\\w-]+)|#([\\w-]+))?");
    private static final Pattern START_TAG = Pattern.compile("<([a-zA-Z][a-zA-Z0-9]*)(\\s[^<>]*?)?(/?)>");
    private static final Pattern ATTRIBUTE = Pattern.compile("\\s([\\w-]+)\\s*=\\s*(\"[^\"]*\"|'[^']*')");

    public String applyStyles(String html) {
        if (html == null) {
            return null;
        }
        List<String[]> rules = new ArrayList<>();
        Matcher block = STYLE_BLOCK.matcher(html);
        while (block.find()) {
            Matcher rule = RULE.matcher(block.group(1).replaceAll("/\\*.*?\\*/", ""));
            while (rule.find()) {
                for (String selector : rule.group(1).split(",")) {
                    if (SIMPLE_SELECTOR.matcher(selector.trim()).matches() && !selector.trim().isEmpty()) {
                        rules.add(new String[]{selector.trim(), rule.group(2).trim()});
                    }
                }
            }
        }
        if (rules.isEmpty()) {
            return html;
        }
        StringBuffer result = new StringBuffer();
        Matcher tag = START_TAG.matcher(html);
        while (tag.find()) {
            String name = tag.group(1);
            String attributes = tag.group(2) == null ? "" : tag.group(2);
            String style = null;
            String classes = "";
            String id = "";
            Matcher attribute = ATTRIBUTE.matcher(attributes);
            while (attribute.find()) {
                String value = attribute.group(2).substring(1, attribute.group(2).length() - 1);
                switch (attribute.group(1).toLowerCase(Locale.ROOT)) {
                    case "style":
                        style = value;
                        break;
                    case "class":
                        classes = " " + value + " ";
                        break;
                    case "id":
                        id = value;
                        break;
                    default:
                }
            }
            StringBuilder inlined = new StringBuilder();
            for (String[] rule : rules) {
                if (selects(rule[0], name, classes, id)) {
                    inlined.append(rule[1]).append(rule[1].endsWith(";") ? "" : ";");
                }
            }
            if (inlined.length() == 0 || name.equalsIgnoreCase("style")) {
                tag.appendReplacement(result, Matcher.quoteReplacement(tag.group()));
                continue;
            }
            String newStyle = inlined + (style == null ? "" : style);
            String newAttributes = style == null
                    ? attributes + " style=\"" + newStyle + "\""
                    : attributes.replaceFirst("(?i)\\sstyle\\s*=\\s*(\"[^\"]*\"|'[^']*')", Matcher.quoteReplacement(" style=\"" + newStyle + "\""));
            tag.appendReplacement(result, Matcher.quoteReplacement("<" + name + newAttributes + tag.group(3) + ">"));
        }
        tag.appendTail(result);
        return result.toString();
    }

    private static boolean selects(String selector, String tagName, String classes, String id) {
        Matcher m = SIMPLE_SELECTOR.matcher(selector);
        if (!m.matches()) {
            return false;
        }
        return (m.group(1) == null || m.group(1).equalsIgnoreCase(tagName))
                && (m.group(2) == null || classes.contains(" " + m.group(2) + " "))
                && (m.group(3) == null || m.group(3).equals(id));
    }
}
