package jalreza.quran.surah.alqiyamah.terbaik.terlengkap;

import android.widget.Toast;

final class Audio458024$19
    implements Runnable
{

    final Audio458024 audio;

    Audio458024$19(Audio458024 audio1)
    {
        audio = audio1;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Dialog 3 is removed before the toast appears. A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
