package com.pelrivo.android.saw.library.data.update.processor.impl;

import com.pelrivo.android.library.data.processor.impl.JsonDataProcessor;

/**
 * Processor of a podcast's episodes: they come in the same JSON rows as every other data.
 */
public class PodcastEpisodeProcessor extends JsonDataProcessor {
}
