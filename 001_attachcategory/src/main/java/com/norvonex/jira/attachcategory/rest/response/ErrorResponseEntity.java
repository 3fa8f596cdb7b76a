package com.norvonex.jira.attachcategory.rest.response;

import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Error body of a REST answer. Some answers carry it with HTTP 200,
 * so the status code travels in the body next to the message.
 */
@XmlRootElement
public class ErrorResponseEntity {

    @XmlElement
    private int status;

    @XmlElement
    private String message;

    public ErrorResponseEntity() {
    }

    public ErrorResponseEntity(Response.Status status, String message) {
        this.status = status.getStatusCode();
        this.message = message;
    }
}
