package standin.host;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.atlassian.jira.plugin.workflow.WorkflowPluginFactory;
import com.opensymphony.workflow.Validator;
import com.opensymphony.workflow.WorkflowException;
import com.opensymphony.workflow.basic.BasicWorkflowContext;
import com.opensymphony.workflow.loader.ValidatorDescriptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.w3c.dom.Element;

import standin.jira.HostIssue;
import standin.jira.HostUser;

/* The workflows of the Jira stand-in: per project, the transitions of the seed (the initial "Create" transition has no
   "from" statuses) with their validators, and the plug-ins' <workflow-validator> modules: a factory that turns the form
   of the module's input/edit templates into the descriptor's arguments, the validator class, the velocity templates.
   A transition runs each validator with the issue and the caller, as Jira does before the status changes. */
public class Workflows {
    private final Map<String, List<Transition>> transitions = new ConcurrentHashMap<>();
    final Map<String, ValidatorModule> modules = new ConcurrentHashMap<>();

    static class Transition {
        String id;
        String name;
        List<String> from = Collections.emptyList();
        String to;
        Long event;
        List<ValidatorConfig> validators = new CopyOnWriteArrayList<>();
    }

    /* a validator of a transition: the module ("<plugin key>:<module key>") and the form its templates posted */
    static class ValidatorConfig {
        String module;
        Map<String, String> params = new HashMap<>();
    }

    static class ValidatorModule {
        Plugin plugin;
        String name;
        WorkflowPluginFactory factory;
        Class<?> validatorClass;
        final Map<String, String> templates = new HashMap<>();
    }

    /* adds the transitions given as the JSON of a seed project's "workflow" */
    public void addTransitions(String projectKey, String json) {
        add(projectKey, new Gson().<List<Transition>>fromJson(json, new TypeToken<List<Transition>>() { }.getType()));
    }

    void add(String projectKey, List<Transition> projectTransitions) {
        transitions.computeIfAbsent(projectKey, key -> new CopyOnWriteArrayList<>()).addAll(projectTransitions);
    }

    void load(Plugin plugin, Element descriptor, AutowireCapableBeanFactory beanFactory, ClassLoader classLoader) throws Exception {
        for (Element element : Plugin.children(descriptor, "workflow-validator")) {
            ValidatorModule module = new ValidatorModule();
            module.plugin = plugin;
            module.name = element.getAttribute("name");
            module.factory = (WorkflowPluginFactory) WebFragments.create(element, beanFactory, classLoader);
            for (Element validatorClass : Plugin.children(element, "validator-class")) {
                module.validatorClass = classLoader.loadClass(validatorClass.getTextContent().trim());
            }
            for (Element resource : Plugin.children(element, "resource")) {
                module.templates.put(resource.getAttribute("name"), resource.getAttribute("location"));
            }
            modules.put(plugin.getKey() + ":" + element.getAttribute("key"), module);
        }
    }

    void unload(Plugin plugin) {
        modules.values().removeIf(module -> module.plugin == plugin);
    }

    List<Transition> getTransitions(String projectKey) {
        return transitions.getOrDefault(projectKey, Collections.emptyList());
    }

    /* the transitions that leave the issue's status, or with no issue status the initial one */
    List<Transition> getAvailableTransitions(String projectKey, String status) {
        List<Transition> available = new ArrayList<>();
        for (Transition transition : getTransitions(projectKey)) {
            if (status == null ? transition.from.isEmpty() : transition.from.contains(status)) {
                available.add(transition);
            }
        }
        return available;
    }

    /* runs the transition's validators; the first that fails throws its InvalidInputException */
    void validate(Transition transition, HostIssue issue, HostUser caller) throws WorkflowException {
        for (ValidatorConfig config : transition.validators) {
            ValidatorModule module = modules.get(config.module);
            if (module == null) {
                throw new WorkflowException("No workflow validator module " + config.module);
            }
            Validator validator = (Validator) module.plugin.getContext().getAutowireCapableBeanFactory()
                    .createBean(module.validatorClass, AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false);
            Map<String, Object> transientVars = new HashMap<>();
            transientVars.put("issue", issue);
            transientVars.put("context", new BasicWorkflowContext(caller == null ? null : caller.getKey()));
            validator.validate(transientVars, descriptor(module, config).getArgs(), null);
        }
    }

    /* the validator's descriptor: its arguments are what the module's factory makes of the posted form */
    @SuppressWarnings("unchecked")
    static ValidatorDescriptor descriptor(ValidatorModule module, ValidatorConfig config) {
        Map<String, Object> form = new LinkedHashMap<>();
        for (Map.Entry<String, String> param : config.params.entrySet()) {
            form.put(param.getKey(), new String[]{param.getValue()});
        }
        ValidatorDescriptor descriptor = new ValidatorDescriptor();
        descriptor.setType("class");
        descriptor.getArgs().putAll(module.factory.getDescriptorParams(form));
        descriptor.getArgs().put("class.name", module.validatorClass.getName());
        return descriptor;
    }

    /* a module's "input", "edit" or "view" template with the parameters its factory gives */
    @SuppressWarnings("unchecked")
    static String render(ValidatorModule module, String resource, ValidatorConfig config) {
        Map<String, Object> params = (Map<String, Object>) module.factory.getVelocityParams(resource,
                config == null ? null : descriptor(module, config));
        return module.plugin.getWebFragments().render(module.templates.get(resource), params);
    }
}
