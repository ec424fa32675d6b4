package jalreza.quran.surah.alqiyamah.terbaik.terlengkap;

final class Audio458024$17
    implements TrackTagsListener
{

    final Audio458024 audio;
    final AudioItem item;

    Audio458024$17(Audio458024 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void onTagsRead(TrackTags tags)
    {
        // Dialog 3 is removed before dialog 2 opens.
        audio.removeDialog(3);
        Audio458024.access$4900(audio);
        audio.trackInfoTitle = item.title;
        // Null tags blank artist, album and year, so values from an earlier track are never shown.
        if (tags != null)
        {
            audio.trackInfoArtist = tags.artist;
            audio.trackInfoAlbum = tags.album;
            audio.trackInfoYear = tags.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Shoutcast info is always cleared on this path; the title and description always come
        // from the item.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio458024.access$4700(audio);
        audio.showingTrackInfo = true;
        Audio458024.access$5100(audio);
        // Every track info field is assigned before showDialog(2).
        audio.showDialog(2);
    }
}
