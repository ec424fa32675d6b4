/*
 * Deletes the given paths on a background thread and hands a single true-or-false result to the
 * listener on the main thread.
 */
package jalreza.quran.surah.alqiyamah.terbaik.terlengkap;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports whether every one of them is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteListener {
        void onDeleteResult(boolean result);
    }

    private final FileDeleteListener listener;

    public FileDeleteTask(FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            File file = new File(path);
            // A path already missing counts as deleted; &= does not short-circuit, so every path
            // is tried even after one fails, and an empty path list gives true.
            deleted &= file.delete() || !file.exists();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        listener.onDeleteResult(result);
    }
}
