/*
 * Supplies setDataSource for the generic tags task, with an asset descriptor as the source type.
 */
package jalreza.quran.surah.alqiyamah.terbaik.terlengkap;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an asset file; the descriptor is closed when read.
 */
public class AssetInfoTask extends TrackInfoTask.TagsTask<AssetFileDescriptor> {
    public AssetInfoTask(TrackTagsListener listener, Runnable noTags, Runnable failure) {
        super(listener, noTags, failure);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor asset) throws Exception {
        try {
            // The offset and length are needed because an asset's descriptor may cover the whole
            // packaged file; closing in finally releases it even when setDataSource throws.
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        } finally {
            asset.close();
        }
    }
}
