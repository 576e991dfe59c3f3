package com.dallara.fgplayer

import android.content.Context
import coil.ImageLoader
import coil.disk.DiskCache
import coil.memory.MemoryCache

/**
 * Factory function to create ImageLoader with memory and disk caching
 */
fun createImageLoader(context: Context): ImageLoader {
    // Caches are shared by every request made through this loader.
    return ImageLoader.Builder(context)
        .memoryCache {
            // The 25% is a fraction of the memory available to the app, not of device memory.
            MemoryCache.Builder(context)
                .maxSizePercent(0.25) // Use 25% of app's memory for image cache
                .build()
        }
        .diskCache {
            // 100 × 1024 × 1024 = 104,857,600 bytes, stored under the app cache directory, which
            // the system may clear.
            DiskCache.Builder()
                .directory(context.cacheDir.resolve("image_cache"))
                .maxSizeBytes(100L * 1024 * 1024) // 100 MB disk cache
                .build()
        }
        .crossfade(true)
        .build()
}
