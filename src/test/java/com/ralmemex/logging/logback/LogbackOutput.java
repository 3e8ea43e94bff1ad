package com.ralmemex.logging.logback;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Layout;
import ch.qos.logback.core.OutputStreamAppender;
import ch.qos.logback.core.encoder.LayoutWrappingEncoder;

import com.ralmemex.logging.utils.MapTool;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Sets slf4j's logback context to a root logger that writes only through the given layout.
 */
public final class LogbackOutput {

    private LogbackOutput() {
    }

    /**
     * Runs the logging calls with a clean MDC and returns what the layout wrote.
     */
    public static String of(Layout<ILoggingEvent> layout, Runnable logging) {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        context.reset();
        MDC.clear();
        layout.setContext(context);
        layout.start();

        LayoutWrappingEncoder<ILoggingEvent> encoder = new LayoutWrappingEncoder<>();
        encoder.setContext(context);
        encoder.setLayout(layout);
        encoder.start();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        OutputStreamAppender<ILoggingEvent> appender = new OutputStreamAppender<>();
        appender.setContext(context);
        appender.setEncoder(encoder);
        appender.setOutputStream(out);
        appender.start();
        context.getLogger(Logger.ROOT_LOGGER_NAME).addAppender(appender);

        logging.run();
        return out.toString(StandardCharsets.UTF_8);
    }

    /**
     * Reads each line of JSON output back into a map.
     */
    public static List<Map<String, Object>> records(String output) {
        MapTool mapTool = new MapTool();
        return Arrays.stream(output.split("\n")).map(mapTool::fromJsonText).collect(Collectors.toList());
    }
}
