package jalreza.quran.surah.alqiyamah.terbaik.terlengkap;

/**
 * Bound to one AudioItem, so stream info that arrives later is paired with the item it was
 * requested for.
 */
final class Audio458024$16
    implements StreamInfoFetcher.Listener
{

    final Audio458024 audio;
    final AudioItem item;

    Audio458024$16(Audio458024 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamInfo info)
    {
        Audio458024.access$3100(audio, item, info);
    }

    @Override
    public final void onError(String s, int code)
    {
        // Only codes -3 and -1 keep the message in lastBadHtml; every other error code is dropped
        // here.
        if (code == -3 || code == -1)
        {
            audio.lastBadHtml = s;
        }
    }
}
