package io.evravo.cicd.semantic.versioning.commandline;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.function.Consumer;

/**
 * StreamConsumer hands each line of a stream to a consumer until the stream ends.
 */
public class StreamConsumer implements Runnable {

    private InputStream inputStream;
    private Consumer<String> consumer;

    public StreamConsumer(InputStream inputStream, Consumer<String> consumer) {
        this.inputStream = inputStream;
        this.consumer = consumer;
    }

    @Override
    public void run() {
        new BufferedReader(new InputStreamReader(inputStream)).lines().forEach(consumer);
    }
}
