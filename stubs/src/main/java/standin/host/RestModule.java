package standin.host;

import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.api.model.AbstractMethod;
import com.sun.jersey.core.spi.component.ComponentContext;
import com.sun.jersey.core.spi.component.ComponentScope;
import com.sun.jersey.core.spi.component.ioc.IoCComponentProvider;
import com.sun.jersey.core.spi.component.ioc.IoCComponentProviderFactory;
import com.sun.jersey.core.spi.component.ioc.IoCInstantiatedComponentProvider;
import com.sun.jersey.spi.container.ResourceFilter;
import com.sun.jersey.spi.container.ResourceFilterFactory;
import com.sun.jersey.spi.container.WebApplication;
import com.sun.jersey.spi.container.servlet.ServletContainer;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Path;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.jaxrs.JacksonJsonProvider;
import org.codehaus.jackson.map.AnnotationIntrospector;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.introspect.JacksonAnnotationIntrospector;
import org.codehaus.jackson.xc.JaxbAnnotationIntrospector;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

import standin.jira.HostAuthenticationContext;

/* A <rest> module: Jersey 1 serving the module's resource classes under /rest/<path>/<version>/, each resource built by
   constructor autowiring from its plug-in's Spring context; JSON through Jackson, from fields, with JAXB annotations. A resource
   needs a logged-in user unless it or its method carries @AnonymousAllowed. As Jira's XSRF check, a plug-in's request that a
   cross-site HTML form can send (not GET, HEAD or OPTIONS, with a form or plain-text body) is refused with 403 unless it carries
   the header "X-Atlassian-Token: no-check"; the host's own API (JiraRestApi) is not checked. */
class RestModule implements Dispatcher.Handler {
    private final ServletContainer container;
    private final ClassLoader classLoader;

    RestModule(Set<Class<?>> classes, final AutowireCapableBeanFactory beanFactory, ClassLoader classLoader,
               final HostAuthenticationContext authenticationContext, final ServletContext servletContext) throws ServletException {
        this.classLoader = classLoader;
        final DefaultResourceConfig config = new DefaultResourceConfig(classes);
        config.getSingletons().add(new JacksonJsonProvider(fieldMapper()));
        config.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, true);
        config.getResourceFilterFactories().add(new LoginRequired(authenticationContext));
        config.getResourceFilterFactories().add(new XsrfCheck());
        container = new ServletContainer(config) {
            @Override
            protected void initiate(ResourceConfig rc, WebApplication wa) {
                wa.initiate(rc, new AutowiringFactory(beanFactory));
            }
        };
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(classLoader);
        try {
            container.init(new ServletConfig() {
                public String getServletName() {
                    return "rest";
                }

                public ServletContext getServletContext() {
                    return servletContext;
                }

                public String getInitParameter(String name) {
                    return null;
                }

                public Enumeration<String> getInitParameterNames() {
                    return Collections.emptyEnumeration();
                }
            });
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }

    /* JSON from the fields of the entities (JAXB annotations first, then Jackson's), not from their getters */
    private static ObjectMapper fieldMapper() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.setAnnotationIntrospector(new AnnotationIntrospector.Pair(new JaxbAnnotationIntrospector(), new JacksonAnnotationIntrospector()));
        mapper.setVisibility(JsonMethod.FIELD, JsonAutoDetect.Visibility.ANY);
        mapper.setVisibility(JsonMethod.GETTER, JsonAutoDetect.Visibility.NONE);
        mapper.setVisibility(JsonMethod.IS_GETTER, JsonAutoDetect.Visibility.NONE);
        mapper.setVisibility(JsonMethod.SETTER, JsonAutoDetect.Visibility.NONE);
        return mapper;
    }

    @Override
    public void handle(String prefix, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        String url = request.getRequestURL().toString();
        String query = request.getQueryString();
        URI base = URI.create(url.substring(0, url.indexOf(prefix) + prefix.length()) + "/");
        URI requestUri = URI.create(url + (query == null ? "" : "?" + query));
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(classLoader);
        try {
            container.service(base, requestUri, request, response);
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }

    void destroy() {
        container.destroy();
    }

    private static class AutowiringFactory implements IoCComponentProviderFactory {
        private final AutowireCapableBeanFactory beanFactory;

        AutowiringFactory(AutowireCapableBeanFactory beanFactory) {
            this.beanFactory = beanFactory;
        }

        public IoCComponentProvider getComponentProvider(Class<?> c) {
            return getComponentProvider(null, c);
        }

        public IoCComponentProvider getComponentProvider(ComponentContext cc, final Class<?> c) {
            if (!c.isAnnotationPresent(Path.class)) {
                return null;
            }
            return new IoCInstantiatedComponentProvider() {
                public Object getInstance() {
                    return beanFactory.createBean(c, AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false);
                }

                public Object getInjectableInstance(Object o) {
                    return o;
                }
            };
        }
    }

    private static class LoginRequired implements ResourceFilterFactory {
        private final HostAuthenticationContext authenticationContext;

        LoginRequired(HostAuthenticationContext authenticationContext) {
            this.authenticationContext = authenticationContext;
        }

        public List<ResourceFilter> create(AbstractMethod method) {
            if (anonymousAllowed(method.getAnnotations()) || anonymousAllowed(method.getResource().getResourceClass().getAnnotations())) {
                return null;
            }
            return Collections.<ResourceFilter>singletonList(new ResourceFilter() {
                public com.sun.jersey.spi.container.ContainerRequestFilter getRequestFilter() {
                    return request -> {
                        if (authenticationContext.getUser() == null) {
                            throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED)
                                    .header("WWW-Authenticate", AuthFilter.CHALLENGE).build());
                        }
                        return request;
                    };
                }

                public com.sun.jersey.spi.container.ContainerResponseFilter getResponseFilter() {
                    return null;
                }
            });
        }

        private static boolean anonymousAllowed(Annotation[] annotations) {
            for (Annotation annotation : annotations) {
                // Any annotation whose simple name is AnonymousAllowed matches, whatever its
                // package, whereas Atlassian REST looks only for its own AnonymousAllowed
                // annotation type.
                if (annotation.annotationType().getSimpleName().equals("AnonymousAllowed")) {
                    return true;
                }
            }
            return false;
        }
    }

    private static class XsrfCheck implements ResourceFilterFactory {
        private static final Set<String> SAFE_METHODS = new HashSet<>(Arrays.asList("GET", "HEAD", "OPTIONS"));
        private static final Set<String> FORM_TYPES = new HashSet<>(Arrays.asList(MediaType.APPLICATION_FORM_URLENCODED,
                MediaType.MULTIPART_FORM_DATA, MediaType.TEXT_PLAIN));

        public List<ResourceFilter> create(AbstractMethod method) {
            if (method.getResource().getResourceClass() == JiraRestApi.class) {
                return null;
            }
            return Collections.<ResourceFilter>singletonList(new ResourceFilter() {
                public com.sun.jersey.spi.container.ContainerRequestFilter getRequestFilter() {
                    return request -> {
                        MediaType type = request.getMediaType();
                        String token = request.getHeaderValue("X-Atlassian-Token");
                        if (!SAFE_METHODS.contains(request.getMethod()) && type != null
                                && FORM_TYPES.contains((type.getType() + "/" + type.getSubtype()).toLowerCase())
                                && !"no-check".equals(token) && !"nocheck".equals(token)) {
                            throw new WebApplicationException(Response.status(Response.Status.FORBIDDEN).entity("XSRF check failed").build());
                        }
                        return request;
                    };
                }

                public com.sun.jersey.spi.container.ContainerResponseFilter getResponseFilter() {
                    return null;
                }
            });
        }
    }
}
