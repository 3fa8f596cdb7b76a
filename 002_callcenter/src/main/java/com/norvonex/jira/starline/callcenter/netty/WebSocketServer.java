package com.norvonex.jira.starline.callcenter.netty;

import com.norvonex.jira.starline.callcenter.settings.ConnectionSettings;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.codec.http.HttpChunkAggregator;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;
import org.jboss.netty.handler.ssl.SslContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

public class WebSocketServer implements DisposableBean {
    private static final Logger log = LoggerFactory.getLogger(WebSocketServer.class);

    private ServerBootstrap bootstrap;
    private Channel channel;

    public WebSocketServer(final SimpleChannelUpstreamHandler requestHandler, ConnectionSettings settings) {
        try {
            final SslContext context = SslContext.newServerContext(settings.getCertFile(), settings.getKeyFile(), settings.getKeyPassword());
            bootstrap = new ServerBootstrap(
                    new NioServerSocketChannelFactory(
                            Executors.newCachedThreadPool(),
                            Executors.newCachedThreadPool()));

            bootstrap.setPipelineFactory(new ChannelPipelineFactory() {
                @Override
                public ChannelPipeline getPipeline() throws Exception {
                    return Channels.pipeline(new ChannelHandler[]{
                            context.newHandler(),
                            new HttpRequestDecoder(),
                            new HttpChunkAggregator(65536),
                            new HttpResponseEncoder(),
                            requestHandler});
                }
            });
            channel = bootstrap.bind(new InetSocketAddress(settings.getWebsocketsPort()));
            log.debug("Web socket server started");
        } catch (Exception e) {
            log.error("WebSocketServer didn`t start", e);
        }
    }

    @Override
    public void destroy() throws Exception {
        if (channel != null)
            channel.close();
        if (bootstrap != null)
            bootstrap.releaseExternalResources();
        log.debug("WebSocketServer stopped");
    }
}
