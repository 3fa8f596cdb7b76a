/*
 * Builds JAX-RS error responses whose entity is an ErrorResponseEntity holding a status and a
 * message looked up by key through the I18n resolver. categoryNotFound and categoryAlreadyExists
 * set the HTTP status to match the entity. projectNotFound and restricted send HTTP 200 and carry
 * NOT_FOUND or FORBIDDEN only inside the entity.
 */
package com.norvonex.jira.attachcategory.rest.response;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ResponseService {

    private I18nResolver i18n;

    @Autowired
    public ResponseService(@ComponentImport I18nResolver i18n) {
        this.i18n = i18n;
    }

    /**
     * The category id fills the placeholder in the localized message, so the text names the id
     * that was not found.
     */
    public Response categoryNotFound(int categoryId) {
        String message =
                i18n.getText("attach.cat.rest.error.category-not-found",categoryId);
        ErrorResponseEntity responseEntity =
                new ErrorResponseEntity(Response.Status.NOT_FOUND, message);
        return Response.status(Response.Status.NOT_FOUND)
                .entity(responseEntity).build();
    }

    public Response projectNotFound() {
        String message =
                i18n.getText("attach.cat.rest.response.no.project");
        ErrorResponseEntity responseEntity =
                new ErrorResponseEntity(Response.Status.NOT_FOUND, message );
        return Response.ok(responseEntity).build();
    }

    public Response restricted() {
        String message =
                i18n.getText("attach.cat.rest.response.no.permission") ;
        ErrorResponseEntity responseEntity =
                new ErrorResponseEntity(Response.Status.FORBIDDEN, message);
        return Response.ok(responseEntity).build();
    }

    public Response categoryAlreadyExists() {
        String message =
                i18n.getText("attach.cat.rest.error.category-already-exists");
        ErrorResponseEntity responseEntity =
                new ErrorResponseEntity(Response.Status.CONFLICT, message);
        return Response.status(Response.Status.CONFLICT)
                .entity(responseEntity).build();
    }
}
