package jalreza.quran.surah.alqiyamah.terbaik.terlengkap;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2
{
    @Override
    public final void a(GlideBuilder builder)
    {
        // Decoded bitmaps keep alpha and full colour at 4 bytes per pixel.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
