package com.atlassian.activeobjects.external;

import com.atlassian.activeobjects.tx.Transactional;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.util.ClassUtils;

/* Stand-in for Active Objects' TransactionalAnnotationProcessor (stubs/): beans whose interfaces carry @Transactional
   are wrapped so each call of those interfaces runs in one Active Objects transaction. */
public class TransactionalAnnotationProcessor implements BeanPostProcessor {
    private final ActiveObjects ao;

    public TransactionalAnnotationProcessor(ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public Object postProcessAfterInitialization(final Object bean, String beanName) {
        Class<?>[] interfaces = ClassUtils.getAllInterfaces(bean);
        boolean transactional = false;
        for (Class<?> type : interfaces) {
            transactional |= type.isAnnotationPresent(Transactional.class);
        }
        if (!transactional) {
            return bean;
        }
        return Proxy.newProxyInstance(bean.getClass().getClassLoader(), interfaces, (proxy, method, args) -> {
            if (!method.getDeclaringClass().isAnnotationPresent(Transactional.class)) {
                return invoke(bean, method, args);
            }
            try {
                return ao.executeInTransaction(() -> {
                    try {
                        return invoke(bean, method, args);
                    } catch (Throwable e) {
                        throw new Failure(e);
                    }
                });
            } catch (Failure failure) {
                throw failure.getCause();
            }
        });
    }

    private static Object invoke(Object bean, java.lang.reflect.Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(bean, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private static class Failure extends RuntimeException {
        Failure(Throwable cause) {
            super(cause);
        }
    }
}
