/*
 * Intercepts method calls and checks their arguments against the Bean Validation constraints
 * declared on the called method, using Hibernate Validator. When nothing is violated the call
 * proceeds unchanged. Otherwise the target method is never run, and a ServiceResult error
 * describing one violation is returned in its place, so the caller receives a failed result
 * instead of an exception.
 */
package com.norvonex.jira.attachcategory.spring;

import com.norvonex.jira.attachcategory.ServiceError;
import com.norvonex.jira.attachcategory.ServiceResult;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.ValidatorFactory;
import javax.validation.executable.ExecutableValidator;
import javax.validation.metadata.ConstraintDescriptor;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.hibernate.validator.HibernateValidator;
import org.hibernate.validator.HibernateValidatorConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParameterValidatorBean implements MethodInterceptor {

    private static final Logger log = LoggerFactory.getLogger(ParameterValidatorBean.class);

    private static final String NOT_NULL = "NotNull";
    private static final String NOT_BLANK = "NotBlank";
    private static final String SIZE = "Size";

    private final ExecutableValidator executableValidator;

    /**
     * Builds the validator once and keeps only its executable view for every later call; because
     * XML configuration is ignored, no validation.xml is read.
     */
    public ParameterValidatorBean() {
        ValidatorFactory validatorFactory = Validation
                .byProvider(HibernateValidator.class)
                .configure()
                .ignoreXmlConfiguration()
                .buildValidatorFactory();
        executableValidator = validatorFactory.getValidator().forExecutables();
    }

    @Override
    public Object invoke(MethodInvocation methodInvocation) throws Throwable {
        Method method = methodInvocation.getMethod();
        log.debug("Validate method {}", method.getName());
        Object target = methodInvocation.getThis();
        Object[] arguments = methodInvocation.getArguments();
        // Only the arguments are validated here; the return value is never checked.
        Set<ConstraintViolation<Object>> violations = executableValidator.validateParameters(target, method, arguments);
        if (violations.isEmpty()) {
            return methodInvocation.proceed();
        }
        log.warn("Invocation rejected by parameter validation.");
        return createServiceResult(violations);
    }

    private ServiceResult createServiceResult(Set<ConstraintViolation<Object>> violations) {
        // Only one violation is reported, the first one the set's iterator yields, so when several
        // constraints fail, which one appears is not fixed.
        ConstraintViolation<Object> constraintViolation = violations.iterator().next();
        String property = constraintViolation.getPropertyPath().toString();
        String message = constraintViolation.getMessage();

        ConstraintDescriptor<?> constraintDescriptor = constraintViolation.getConstraintDescriptor();
        Annotation annotation = constraintDescriptor.getAnnotation();
        Class<? extends Annotation> annotationType = annotation.annotationType();
        // The match uses the simple name, so any annotation called NotNull, NotBlank or Size
        // counts, whatever its package. For example, a Size violation becomes EMPTY_STRING
        // carrying the constraint's message, while an unlisted constraint keeps VALIDATION_ERROR
        // carrying the parameter's property path.
        String error = annotationType.getSimpleName();
        ServiceError serviceError = ServiceError.VALIDATION_ERROR(property);
        if (NOT_NULL.equals(error)) {
            serviceError = ServiceError.NULL_PARAMETER(message);
        }
        if (NOT_BLANK.equals(error) || SIZE.equals(error)) {
            serviceError = ServiceError.EMPTY_STRING(message);
        }
        return ServiceResult.ERROR(serviceError);
    }

}
