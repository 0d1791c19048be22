package com.lorridex.ngitungcintaDJ;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track-info lookup that the activity starts and may cancel. The listener hears from it in
 * onPostExecute, which AsyncTask skips for a cancelled task, so a cancelled lookup stays silent.
 */
public abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R> {
    public interface Listener {
        void onMetadataReady(String title, String album, String artist, String year);
    }

    // The retriever's keys in the order the listener takes them
    private static final int[] TAG_KEYS = {
            MediaMetadataRetriever.METADATA_KEY_TITLE,
            MediaMetadataRetriever.METADATA_KEY_ALBUM,
            MediaMetadataRetriever.METADATA_KEY_ARTIST,
            MediaMetadataRetriever.METADATA_KEY_YEAR};

    /**
     * Reads a track's tags with MediaMetadataRetriever from the source that setSource gives it.
     */
    abstract static class TagTask<P> extends MetadataTask<P, String[]> {
        private final Listener listener;

        TagTask(Listener listener) {
            this.listener = listener;
        }

        abstract void setSource(MediaMetadataRetriever retriever, P source) throws IOException;

        @Override
        protected String[] doInBackground(P... sources) {
            // One slot a key; onPostExecute reads slots 0 to 3 in TAG_KEYS order, so a change to
            // the keys needs both changed.
            String[] tags = new String[TAG_KEYS.length];
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // Only the first source is read.
                setSource(retriever, sources[0]);
                for (int i = 0; i < tags.length; i++) {
                    tags[i] = retriever.extractMetadata(TAG_KEYS[i]);
                }
            } catch (RuntimeException | IOException e) {
                // A source that can't be read leaves the tags null, so the dialog still opens
                // with the item's own title.
                e.printStackTrace();
            } finally {
                try {
                    // In finally so the retriever is released even when setSource or a lookup
                    // throws.
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return tags;
        }

        @Override
        protected void onPostExecute(String[] tags) {
            // Any tag may be null when the source has none or could not be read.
            listener.onMetadataReady(tags[0], tags[1], tags[2], tags[3]);
        }
    }
}
