package jalreza.quran.surah.alqiyamah.terbaik.terlengkap;

/**
 * Shows track info with only the item's title and description; the tag fields are blanked.
 */
final class Audio458024$18
    implements Runnable
{

    final Audio458024 audio;
    final AudioItem item;

    Audio458024$18(Audio458024 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed before dialog 2 opens, as in the tags path.
        audio.removeDialog(3);
        Audio458024.access$4900(audio);
        Audio458024.access$5100(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio458024.access$4700(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
