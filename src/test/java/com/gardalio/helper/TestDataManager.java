package com.gardalio.helper;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.backends.okhttp3.OkHttpImagePipelineConfigFactory;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.facebook.soloader.SoLoader;

import okhttp3.OkHttpClient;

/**
 * DataManager as Robolectric runs it (found by name for every test): Fresco without its native
 * libraries, which the JVM can't load, so images use Java-heap memory.
 */
public class TestDataManager extends DataManager {

    @Override
    public void onCreate() {
        // Set before super.onCreate(), so nothing it starts tries to load a native library.
        SoLoader.setInTestMode();
        super.onCreate();
        // Drops any Fresco setup made so far, so the heap-buffer configuration below is the one in
        // use.
        Fresco.shutDown();
        Fresco.initialize(this, OkHttpImagePipelineConfigFactory.newBuilder(this, new OkHttpClient())
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY).build());
    }
}
