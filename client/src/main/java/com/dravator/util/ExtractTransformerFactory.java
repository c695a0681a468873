/*
 * Pools ExtractTransformer instances in a thread-safe deque so callers on different threads can
 * reuse them. Acquire takes a pooled transformer or builds a new one, and release puts it back.
 */
package com.dravator.util;

import com.dravator.cli.extract.ExtractConfiguration;
import com.dravator.cli.extract.RecordExtractorFactory;

import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;

import dravator.shaded.org.apache.commons.io.output.NullWriter;

public class ExtractTransformerFactory implements RowTransformerFactory {

    private final Deque<ExtractTransformer> transformers = new ConcurrentLinkedDeque<>();
    private final ExtractConfiguration extractConfig;

    public ExtractTransformerFactory(ExtractConfiguration extractConfig) {
        this.extractConfig = extractConfig;
    }

    @Override
    public ExtractTransformer acquire() {
        ExtractTransformer ret = transformers.poll();
        if (ret != null) {
            return ret;
        }
        // The writer targets a NullWriter because only its string rendering is used.
        return new ExtractTransformer(RecordExtractorFactory.formatWriter(new NullWriter(), extractConfig), extractConfig);
    }

    @Override
    public void release(RowTransformer transformer) {
        // Any other RowTransformer type throws ClassCastException.
        transformers.add((ExtractTransformer) transformer);
    }

}
