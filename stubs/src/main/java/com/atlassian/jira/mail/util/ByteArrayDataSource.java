package com.atlassian.jira.mail.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/* Stand-in for Jira's mail ByteArrayDataSource (stubs/): the whole stream read into memory, with its content type. */
public class ByteArrayDataSource implements DataSource {
    private final byte[] data;
    private final String type;

    public ByteArrayDataSource(InputStream in, String type) throws IOException {
        if (in == null) {
            throw new IOException("No data to read");
        }
        this.data = in.readAllBytes();
        this.type = type;
    }

    @Override
    public InputStream getInputStream() {
        return new ByteArrayInputStream(data);
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        throw new IOException("read-only data source");
    }

    @Override
    public String getContentType() {
        return type;
    }

    @Override
    public String getName() {
        return "ByteArrayDataSource";
    }
}
