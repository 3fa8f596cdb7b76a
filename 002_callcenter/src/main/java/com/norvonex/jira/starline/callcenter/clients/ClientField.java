/*
 * Holds one name and one value, both set only by the constructor.
 */
package com.norvonex.jira.starline.callcenter.clients;

public class ClientField {
    private String name;
    private String value;

    public ClientField(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
